/*
 * Stand-in for the remote-signing server: the JSON operations the program's GwClient posts under
 * /webresource/gw (certlistop, temppwd, temppwd_ext, signop), with a table of users (user,
 * domain, password, OTP, optional CNS certificate), the temporary PINs and CNS sessions it
 * issued, and its own signing key and certificate, with which it signs the DigestInfo it receives.
 * Errors are answered as the client reads them: status "KO" with a return code (0001 user,
 * 0002 password, 0003 OTP, 0010 certificate), or status "KO-0001"/"KO-0004" for a CNS login,
 * each with a short description of what failed.
 */
package standin;

import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SigningServer implements HttpHandler {

    private static final class User {
        String domain;
        String password;
        String otp;
        X509Certificate cns;
        final List<String> passwords = new ArrayList<String>();
        final List<String> otps = new ArrayList<String>();
    }

    private final Map<String, User> users = new HashMap<String, User>();
    private final KeyPair key;
    private final X509Certificate cert;
    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();

    public SigningServer(KeyPair key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    /** Registers a user; cns is the CNS certificate it may log in with, or null. */
    public synchronized void addUser(String user, String domain, String password, String otp, X509Certificate cns) {
        User u = new User();
        u.domain = domain;
        u.password = password;
        u.otp = otp;
        u.cns = cns;
        users.put(user, u);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operation = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = TimestampAuthority.read(exchange.getRequestBody());
        Object answer;
        try {
            synchronized (this) {
                answer = answer(operation, body);
            }
        } catch (Exception ex) {
            answer = null;
        }
        byte[] out = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, out.length == 0 ? -1 : out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    private Object answer(String operation, byte[] body) throws Exception {
        if (operation.equals("certlistop")) {
            CertsListRequest request = mapper.readValue(body, CertsListRequest.class);
            CertListResponse response = new CertListResponse();
            String code = check(request.getIdentity(), false);
            status(response, code);
            if (code.equals("0000")) {
                response.setCertlist(Collections.singletonList(cert.getEncoded()));
            }
            return response;
        } else if (operation.equals("temppwd")) {
            TempPwdRequest request = mapper.readValue(body, TempPwdRequest.class);
            TempPwdResponse response = new TempPwdResponse();
            String code = check(request.getIdentity(), true);
            status(response, code);
            if (code.equals("0000")) {
                response.setTmppwd(issue(users.get(request.getIdentity().getUser()).otps));
            }
            return response;
        } else if (operation.equals("temppwd_ext")) {
            return cnsLogin(mapper.readValue(body, TempPwdRequestEx.class));
        } else if (operation.equals("signop")) {
            SignRequest request = mapper.readValue(body, SignRequest.class);
            SignResponse response = new SignResponse();
            String code = check(request.getIdentity(), true);
            if (code.equals("0000") && !cert.getSerialNumber().toString(16).equals(request.getCertID())) {
                code = "0010";
            }
            status(response, code);
            if (code.equals("0000")) {
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initSign(key.getPrivate());
                signature.update(request.getBinaryinput());
                response.setBinaryoutput(signature.sign());
            }
            return response;
        }
        return null;
    }

    /** The return code of a login: 0000, or 0001 user, 0002 password, 0003 OTP. */
    private String check(Auth auth, boolean otp) {
        User user = auth == null ? null : users.get(auth.getUser());
        if (user == null || !user.domain.equals(auth.getDomain())) {
            return "0001";
        }
        if (!user.password.equals(auth.getUserPWD()) && !user.passwords.contains(auth.getUserPWD())) {
            return "0002";
        }
        // The configured OTP is fixed, and it stays accepted on every later call, as does each
        // temporary PIN or CNS session that issue hands out; a one-time password proper is valid
        // for a single use.
        if (otp && !user.otp.equals(auth.getOtpPwd()) && !user.otps.contains(auth.getOtpPwd())) {
            return "0003";
        }
        return "0000";
    }

    /** CNS login: the blob is a CMS signature, by the user's CNS certificate, of a recent time. */
    private TempPwdResponseEx cnsLogin(TempPwdRequestEx request) throws Exception {
        TempPwdResponseEx response = new TempPwdResponseEx();
        User user = users.get(request.getIdentity().getUser());
        if (user == null || user.cns == null) {
            response.setStatus("KO-0001");
            response.setDescription("No CNS certificate for this user");
            return response;
        }
        CMSSignedData token = new CMSSignedData(request.getBlobvalue());
        SignerInformation signer = (SignerInformation) token.getSignerInfos().getSigners().iterator().next();
        boolean valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(user.cns))
                && token.getCertificates().getMatches(signer.getSID()).contains(new X509CertificateHolder(user.cns.getEncoded()));
        long time = Long.parseLong(new String((byte[]) token.getSignedContent().getContent(), "ASCII"));
        if (!valid || Math.abs(System.currentTimeMillis() - time) > 600000L) {
            response.setStatus("KO-0004");
            response.setDescription("CNS login not valid or expired");
            return response;
        }
        response.setStatus("OK");
        response.setReturn_code("0000");
        response.setCns_session(issue(user.passwords));
        response.setTmppwd(issue(user.otps));
        return response;
    }

    private String issue(List<String> issued) {
        String value = String.valueOf(10000000 + random.nextInt(90000000));
        issued.add(value);
        return value;
    }

    private static void status(Object response, String code) throws Exception {
        response.getClass().getMethod("setStatus", String.class).invoke(response, code.equals("0000") ? "OK" : "KO");
        response.getClass().getMethod("setReturn_code", String.class).invoke(response, code);
        if (!code.equals("0000")) {
            response.getClass().getMethod("setDescription", String.class).invoke(response, code.equals("0001")
                    ? "Unknown user or domain" : code.equals("0002") ? "Wrong password"
                    : code.equals("0003") ? "Wrong OTP" : "Unknown certificate");
        }
    }
}
