package zalmeno.asb.gw;

import it.ralvanex.signservice.ArssAudit;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.AutomaticSignatureControl;
import it.ralvanex.signservice.AutomaticSignatureControlReturn;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.rest.RestClient;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client REST per le chiamate al gateway di firma. Ogni metodo serializza la
 * richiesta in JSON, la invia a baseURI + "/nome_operazione" e converte la
 * risposta.
 */
public class GwClient {

    /**
     * Fallback logger, used whenever a constructor receives a null logger.
     */
    private static final org.slf4j.Logger classLogger = LoggerFactory.getLogger(GwClient.class.getName()); // il logger di classe
    private static org.slf4j.Logger logger = null; // il logger effettivo
    /**
     * Client REST usato per le chiamate
     */
    private RestClient restClient = null;
    /**
     * Every reader and writer below is derived from this mapper. Configure it before they are
     * created, or they will not pick up the settings.
     */
    private ObjectMapper mapper = new ObjectMapper();
    // writer e reader per request e response
    private ObjectWriter plainWriter = null;
    /**
     * Typed writers serialize by the declared request class rather than the runtime class of the
     * object passed in. The other requests go through plainWriter, which uses the runtime class.
     */
    private ObjectWriter signRequestWriter = null;
    private ObjectWriter sessionSignRequestWriter = null;
    private ObjectWriter certsListRequestWriter = null;
    private ObjectWriter automaticSignatureControlWriter = null;
    private ObjectWriter retriveCredentialWriter = null;
    private ObjectWriter authWriter = null;
    private ObjectReader certListResponseReader = null;
    private ObjectReader signResponseReader = null;
    private ObjectReader tempPwdResponseExReader = null;
    private ObjectReader tempPwdResponseReader = null;
    private ObjectReader automaticSignatureControlReturnReader = null;
    private ObjectReader retriveCredentialReturnReader = null;
    /**
     * Used only by auth_methods. With ACCEPT_SINGLE_VALUE_AS_ARRAY set, a bare JSON string is also
     * accepted as a one-element array.
     */
    private ObjectReader stringArrayReader = null;
    /**
     * Fixed at construction from the "zalmeno.asb.gw.debug" system property. Changing the property
     * later affects only clients built afterwards.
     */
    private boolean debugEnabled = false;
    /**
     * May be null, as with the single-argument constructor. It is passed unchanged to every
     * sendJsonByte call.
     */
    private URLCredentials credentials;

    /**
     * Costruttore di default senza credenziali lato client.
     */
    public GwClient(UrlClient client) {
        // No credentials, no trust store, trustAllCerts false, secureMode true. With these
        // defaults, plain HTTP is accepted only towards localhost and 127.0.0.1.
        this(client, classLogger, null, null, false, true);
    }

    /**
     * Generatore del client.
     *
     * @param client
     * @param logger
     * @param credentials
     * @param trustedCertificates
     * @param trustAllCerts
     * @param secureMode
     */
    public GwClient(UrlClient client, org.slf4j.Logger logger, URLCredentials credentials, KeyStore trustedCertificates, boolean trustAllCerts, boolean secureMode) {

        // A null logger falls back to classLogger, so logging calls in the operations always have
        // a target.
        if (logger != null) {
            this.logger = logger;
        } else {
            GwClient.logger = classLogger;
        }

        // Stored once and reused for every request made by this instance.
        this.credentials = credentials;
        // forziamo la modalità sicura
        this.enforceMode = secureMode;

        // Trust settings are fixed here for the lifetime of the client. To change the trust store
        // or trustAllCerts, build a new GwClient.
        restClient = new RestClient(client, trustedCertificates, trustAllCerts);
        // NON_NULL leaves null fields out of the request JSON instead of sending them as explicit
        // nulls.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // This lets a single JSON value be read where an array is expected. For example, a
        // response body "PIN" gives auth_methods the result {"PIN"}.
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

        // inizializza tutti i writer
        plainWriter = mapper.writer();
        // Writers and readers are built once and reused by every call, so no per-request setup is
        // needed.
        signRequestWriter = mapper.writerWithType(SignRequest.class);
        sessionSignRequestWriter = mapper.writerWithType(SessionSignRequest.class);
        certsListRequestWriter = mapper.writerWithType(CertsListRequest.class);
        automaticSignatureControlWriter = mapper.writerWithType(AutomaticSignatureControl.class);
        retriveCredentialWriter = mapper.writerWithType(RetriveCredential.class);
        authWriter = mapper.writerWithType(Auth.class);

        // inizializzazione dei
        // readers
        certListResponseReader = mapper.reader(CertListResponse.class);
        // Each response type has its own reader. The string-returning operations use no reader at
        // all.
        signResponseReader = mapper.reader(SignResponse.class);
        tempPwdResponseExReader = mapper.reader(TempPwdResponseEx.class);
        tempPwdResponseReader = mapper.reader(TempPwdResponse.class);
        automaticSignatureControlReturnReader = mapper.reader(AutomaticSignatureControlReturn.class);
        retriveCredentialReturnReader = mapper.reader(RetriveCredentialReturn.class);
        // Target type for auth_methods responses.
        stringArrayReader = mapper.reader(String[].class);

        // se la proprietà vale "true" abilita
        // il debug
        if (System.getProperties().getProperty("zalmeno.asb.gw.debug") != null) {
            // The debug flag is enabled only by the exact value "true". Any other value, including
            // "TRUE", leaves it disabled.
            debugEnabled = System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true");
        }

    }
    // se false ogni connessione deve essere HTTPS; se true è ammesso HTTP solo verso localhost
    private boolean enforceMode;

    /**
     * Read at the start of every operation, so a change applies from the next call on.
     */
    public void setEnforceMode(boolean enforceMode) {
        this.enforceMode = enforceMode;
    }

    /**
     * Invia una richiesta di firma al server alla path baseURI + /signop.
     *
     * @param baseURI
     * @param request oggetto di tipo SignRequest
     * @return
     * @throws IOException
     */
    public SignResponse signop(String baseURI, SignRequest request) throws IOException {
        // The scheme test is a case-insensitive prefix match on the whole string. Because this
        // check sits outside the try, its IOException, and a MalformedURLException from parsing
        // baseURI, reach the caller unwrapped. A null baseURI fails here with
        // NullPointerException.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        // Stays null when the server returns no body.
        SignResponse result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = signRequestWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/signop", in, credentials);
            // Logs both the request and the raw response, including any credential fields they
            // carry. It runs only when debugEnabled is set.
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            // A null body is logged and returned as null rather than raised, so callers must check
            // the result.
            if (out != null) {
                // converte la risposta JSON nell'oggetto SignResponse
                result = signResponseReader.readValue(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            // Every failure inside the try, whether serialization, transport or JSON parsing of
            // the reply, surfaces as this IOException with the original as its cause.
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Invia una richiesta di firma in sessione al server alla path
     * baseURI + /signop2.
     *
     * @param baseURI
     * @param request oggetto di tipo SessionSignRequest
     * @return
     * @throws IOException
     */
    public SignResponse signop2(String baseURI, SessionSignRequest request) throws IOException {
        // Same scheme and host rule as signop. It depends on enforceMode at call time.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        SignResponse result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = sessionSignRequestWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/signop2", in, credentials);
            // Debug output of request and response, as in signop.
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            // A null body gives a null result. The reader is the same as for signop, since both
            // operations answer with SignResponse.
            if (out != null) {
                // converte la risposta JSON nell'oggetto SignResponse
                result = signResponseReader.readValue(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Richiama la certlist con il dettaglio del messaggio disponibile
     * nell'oggetto CertsListRequest, alla path baseURI + /certlistop.
     *
     * @param baseURI
     * @param request
     * @return
     * @throws IOException
     */
    public CertListResponse certlistop(String baseURI, CertsListRequest request) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        CertListResponse result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = certsListRequestWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/certlistop", in, credentials);
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            // A null body gives a null CertListResponse.
            if (out != null) {
                // converte la risposta JSON nell'oggetto CertListResponse
                result = certListResponseReader.readValue(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Chiude la sessione indicata in CloseSessionRequest, alla path
     * baseURI + /close_session.
     *
     * @param baseURI
     * @param request
     * @return la risposta del server come stringa
     * @throws IOException
     */
    public String close_session(String baseURI, CloseSessionRequest request) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        String result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = plainWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/close_session", in, credentials);
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            if (out != null) {
                // The body is returned as text without JSON parsing. It is decoded with the
                // platform default charset.
                result = new String(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }

    }

    /**
     * Crea una sessione autenticata, alla path baseURI + /create_session.
     *
     * @param baseURI
     * @param request - richiesta di autenticazione da usare
     * @return stringa della sessione prodotta
     * @throws IOException
     */
    public String create_session(String baseURI, Auth request) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        String result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = plainWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/create_session", in, credentials);
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            if (out != null) {
                // The session string is the raw response body, decoded with the default charset.
                // It is not parsed as JSON.
                result = new String(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Richiede una password temporanea, alla path baseURI + /temppwd.
     *
     * @param baseURI
     * @param request
     * @return TempPwdResponse
     * @throws IOException
     */
    public TempPwdResponse temppwd(String baseURI, TempPwdRequest request) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        TempPwdResponse result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = plainWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/temppwd", in, credentials);
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            if (out != null) {
                // Parse failures here are wrapped by the catch below, like transport errors.
                result = tempPwdResponseReader.readValue(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Invia i dati di auditing, alla path baseURI + /arssaudit.
     *
     * @param baseURI
     * @param request
     * @return la risposta del server come stringa
     * @throws IOException
     */
    public String arssaudit(String baseURI, ArssAudit request) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) {// non è https
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        String result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = plainWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/arssaudit", in, credentials);
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            if (out != null) {
                // Audit reply returned as raw text. Null means the server sent no body.
                result = new String(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Richiede una password temporanea (versione estesa), alla path
     * baseURI + /temppwd_ext.
     *
     * @param baseURI
     * @param request
     * @return TempPwdResponseEx
     * @throws IOException
     */
    public TempPwdResponseEx temppwd_ext(String baseURI, TempPwdRequestEx request) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        TempPwdResponseEx result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = plainWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/temppwd_ext", in, credentials);
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            if (out != null) {
                // Parsed with the extended-response reader, not the one used by temppwd.
                result = tempPwdResponseExReader.readValue(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Invia le credenziali, alla path baseURI + /send_credential.
     *
     * @param baseURI
     * @param in - credenziali da inviare
     * @return json di risposta del server
     * @throws IOException
     */
    public String send_credential(String baseURI, SendCredential in) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        String result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] inArray = plainWriter.writeValueAsBytes(in);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/send_credential", inArray, credentials);
            // The parameter is named in, so the serialized bytes are held in inArray here.
            if (debugEnabled) {
                logger.info("{0}", inArray);
                logger.info("{0}", out);

            }
            if (out != null) {
                // Raw response text is returned unparsed.
                result = new String(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Verifica una credenziale rinforzata, alla path
     * baseURI + /verify_credential.
     *
     * @param baseURI
     * @param in
     * @return la risposta del server come stringa
     * @throws IOException
     */
    public String verify_credential(String baseURI, StrongCredential in) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        String result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] inArray = plainWriter.writeValueAsBytes(in);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/verify_credential", inArray, credentials);
            if (debugEnabled) {
                logger.info("{0}", inArray);
                logger.info("{0}", out);

            }
            if (out != null) {
                // Raw response text is returned unparsed.
                result = new String(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Verifica un OTP, alla path baseURI + /verify_otp.
     *
     * @param baseURI
     * @param in
     * @return la risposta del server come stringa
     * @throws IOException
     */
    public String verify_otp(String baseURI, StrongCredential in) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        String result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] inArray = plainWriter.writeValueAsBytes(in);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/verify_otp", inArray, credentials);
            if (debugEnabled) {
                logger.info("{0}", inArray);
                logger.info("{0}", out);

            }
            if (out != null) {
                // Raw response text is returned unparsed. The request shape is the same
                // StrongCredential used by verify_credential.
                result = new String(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Recupera i metodi di autenticazione disponibili, alla path
     * baseURI + /auth_methods.
     *
     * @param baseURI
     * @param request
     * @return
     * @throws IOException
     */
    public String[] auth_methods(String baseURI, Auth request) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        String[] result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = authWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/auth_methods", in, credentials);
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            if (out != null) {
                // A JSON array, or a single string thanks to ACCEPT_SINGLE_VALUE_AS_ARRAY, becomes
                // a String[].
                result = stringArrayReader.readValue(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Controllo della firma automatica; la richiesta è inviata alla path
     * baseURI + /enable_automatic_signature.
     *
     * @param baseURI
     * @param request
     * @return
     * @throws IOException
     */
    public AutomaticSignatureControlReturn enable_automatic_signature(String baseURI, AutomaticSignatureControl request) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        AutomaticSignatureControlReturn result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = automaticSignatureControlWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/enable_automatic_signature", in, credentials);
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            if (out != null) {
                // A null body gives a null result, not an exception.
                result = automaticSignatureControlReturnReader.readValue(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

    /**
     * Recupera una credenziale, alla path baseURI + /retrive_credential.
     *
     * @param baseURI
     * @param request
     * @return
     * @throws IOException
     */
    public RetriveCredentialReturn retrive_credential(String baseURI, RetriveCredential request) throws IOException {
        // Same scheme and host rule as signop.
        if (!baseURI.toUpperCase().startsWith("HTTPS")) // non è https
        {
            URL aURL = new URL(baseURI);
            if (!enforceMode || (!aURL.getHost().equals("localhost") && !aURL.getHost().equals("127.0.0.1"))) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }
        RetriveCredentialReturn result = null; // presetto il ritorno a nullo
        try {

            // serializza l'oggetto
            byte[] in = retriveCredentialWriter.writeValueAsBytes(request);
            // invia
            // il
            // messaggio
            byte[] out = restClient.sendJsonByte(baseURI + "/retrive_credential", in, credentials);
            if (debugEnabled) {
                logger.info("{0}", in);
                logger.info("{0}", out);

            }
            if (out != null) {
                // A null body gives a null result, not an exception.
                result = retriveCredentialReturnReader.readValue(out);
            } else {
                logger.error("Risposta del server nulla");
            }
            return result;
        } catch (Exception ex) {
            throw new IOException("Impossibile Interrogare il server", ex);
        }
    }

}
