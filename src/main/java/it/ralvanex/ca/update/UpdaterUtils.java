/*
 * Builds and applies file-level updates driven by update.info manifests, where each line is a
 * lowercase SHA-1 hex, a colon, and a path relative to the install root. genUpdateFile writes such
 * a manifest for a folder, and haveNewVersion compares the server manifest with the local one.
 * prepareImage downloads changed or new files into a staging directory and writes an action.info
 * list of COPY and DELETE commands, which applyUpdate later replays onto the install directory. A
 * single static SHA1Digest serves every hashing step, and getRuntimeFile and downloadRuntime write
 * and read the runtime.info properties that point at JRE archives.
 */
package it.ralvanex.ca.update;

import com.sun.jna.Platform;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.FileUtils;
import it.ralvanex.ca.utils.URLUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JProgressBar;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * Utilita' per l'aggiornamento
 */
public class UpdaterUtils {

    

    private static final Logger logger = PellaVelLogger.get();


    /**
     * Shared by writeDigests, downloadVerified and computeDigest. Each resets it before feeding a
     * file and ends with doFinal, so one hash must finish before the next begins.
     */
    private static SHA1Digest digest = new SHA1Digest();

    /**
     * @param dir Crea l'update file
     * @param filename, filename del file generato
     * @throws IOException, in caso di errore
     */
    public static void genUpdateFile(String dir, String filename) throws IOException {
        File apply = null;
        FileOutputStream fos = null;
        try {
            // The manifest is first written to filename.parted and only renamed onto filename once
            // complete, so a failed run leaves no half-written manifest under the final name; the
            // finally block deletes the partial file on any exit.
            apply = new File(filename + ".parted");
            fos = new FileOutputStream(apply);
            File folder = new File(dir);
            if (!folder.isDirectory()) {
                // A non-directory path fails here after the .parted file was already opened; the
                // finally block then closes and removes it.
                throw new IOException("Deve puntare a un cartella");
            }
            File[] listOfFiles = folder.listFiles();
            // The folder's URI string ends in a slash for an existing directory and is the prefix
            // cut from each file URI, so a file lib/a.jar inside the folder is listed as
            // hash:lib/a.jar.
            writeDigests(folder.toURI().toASCIIString(), new PrintStream(fos), listOfFiles);
            // The stream is closed and nulled before the rename so the finally block does not
            // close it a second time.
            fos.close();
            fos = null;
            File f = new File(filename);
            // The old manifest is removed first because renameTo's behaviour on an existing target
            // depends on the platform.
            f.delete();
            apply.renameTo(f);

        } finally {
            if (fos != null) {
                fos.close();
            }
            if (apply != null) {
                apply.delete();
            }
        }
        apply.delete();

    }

    /**
     * Recurses depth first through the given entries, skipping directories named jre32 or jre64
     * and files named gui.conf at any depth, and prints one hash:relative-path line per remaining
     * file in listFiles order.
     */
    private static void writeDigests(String prefix, PrintStream ps, File[] listoffiles) throws IOException {
        for (int i = 0; i < listoffiles.length; i++) {
            File f = listoffiles[i];
            if (f.isDirectory()) {
                if ((f.getName().equals("jre32")) || (f.getName().equals("jre64"))) {
                    continue;
                }
                writeDigests(prefix, ps, f.listFiles());
            } else {
                if (f.getName().equals("gui.conf")) {
                    continue;
                }
                FileInputStream fis = new FileInputStream(f);
                // Reset so leftover state from an earlier hash cannot mix into this file's digest.
                digest.reset();

                byte[] b = new byte[1024];
                int len = fis.read(b);
                while (len != -1) {
                    digest.update(b, 0, len);

                    len = fis.read(b);
                }
                byte[] hash = new byte[digest.getDigestSize()];
                digest.doFinal(hash, 0);
                String sha1Hash = new String(Hex.encode(hash));
                // Only the part of the URI after prefix is kept: with prefix file:/opt/app/ and
                // file file:/opt/app/lib/x.jar this yields lib/x.jar, and URI escapes such as %20
                // for a space stay encoded.
                ps.println(sha1Hash + ":" + f.toURI().toASCIIString().substring(prefix.length()));
                fis.close();
            }
        }
    }

    // Verifica se esiste una nuova versione scaricando i file ed effettuando un controllo testuale sulle hash.
    // Se viene trovata una differenza si riterorna true
    public static boolean haveNewVersion(String current, String server, ConfigParameter parameter) throws IOException, URISyntaxException {
        // Defaults to no difference, so a null server manifest from downloadUrl makes the method
        // report no new version.
        boolean differences = false;
        File local = new File(current + "/update.info");
        URL us = new URL(server + "/update.info");
        byte[] serv = URLUtils.downloadUrl(us.toURI().toASCIIString(), null, parameter,"");
        if (serv != null) {
        // The local manifest goes through the same downloadUrl call with a file URI; if it comes
        // back null, an update is assumed to be needed.
        byte[] loc = URLUtils.downloadUrl(local.toURI().toASCIIString(), null, parameter,"");
        if (loc != null) {
        BufferedReader brServ = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(serv)));
        BufferedReader brLoc = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(loc)));
        String servline = brServ.readLine();
        String locline = brLoc.readLine();
        // Compares trimmed lines pairwise and stops at the first blank or missing line on either
        // side or at the first mismatch, so lines after a blank line are never compared.
        while (true) {
            if (servline == null || servline.trim().equals("")) {
                break;
            }
            if (locline == null || locline.trim().equals("")) {
                break;
            }
            if (servline.trim().equals(locline.trim())) {
                servline = brServ.readLine();
                locline = brLoc.readLine();
            } else {
                differences = true;
                logger.info("Trovata Differenza Versione righr");
                logger.info("1:" + servline);
                logger.info("2:" + locline);
                break;
            }
        }
        // After the loop a missing line counts as empty, so manifests of unequal length still
        // differ. For example, a server with three lines and a local copy with the same first two
        // ends with line three against an empty string, which sets differences.
        if (servline == null) {
            servline = "";
        }
        if (locline == null) {
            locline = "";
        }
        if (!differences) {
            if (!servline.trim().equals(locline.trim())) {
                differences = true;
                logger.info("Nuova versione");
            }
        }
        } else {
            PellaVelLogger.get().info("File delle versioni non trovato.");
            differences = true;
        }
        }
        return differences;
    }

    /**
     * @param current Directory dove leggere il file update
     * @param newdir Directory dove scrivere il file diff
     * @param server Url di dove si trova il file installato
     * @throws IOException, in caso di errore
     */
    public static void prepareImage(String current, String newdir, String server, ConfigParameter parameter) throws IOException, URISyntaxException {

        URL srvurl = new URL(server);
        HashMap<String, String> genDigests = new HashMap<>();
        File currentFolder = new File(current);
        File localFile = new File(current + "/update.info");
        File applyImagePath = new File(newdir + "/action.info");
        File apply = new File(newdir + "/update.info");
        URL us = new URL(server + "/update.info");

        File newImgFile = new File(newdir);
        // The trailing slashes let relative manifest paths be appended directly to form file URIs
        // under the staging and install directories.
        String newImgUrl = newImgFile.toURI().toASCIIString() + "/";
        String currentUrl = currentFolder.toURI().toASCIIString() + "/";
        // Nothing is staged or written when haveNewVersion finds no difference.
        if (haveNewVersion(current, server, parameter)) {
            if (!newImgFile.exists()) {
                newImgFile.mkdirs();
            }

            // The server manifest is streamed again, copied verbatim into newdir/update.info, and
            // loaded into genDigests as relative path to hash; copying stops at the first empty
            // line.
            InputStream is = URLUtils.getStream(us.toURI().toASCIIString(), parameter);
            PrintStream ps = new PrintStream(new FileOutputStream(apply));
            BufferedReader currentin = new BufferedReader(new InputStreamReader(is));
            String setupLine = currentin.readLine();

            while ((setupLine != null) && !(setupLine.equals(""))) {
                ps.println(setupLine);
                if (setupLine.indexOf(":") != -1) {

                    // Only the first two colon-separated fields are used, as hash and then path.
                    String[] strLine = setupLine.split(":");
                    genDigests.put(strLine[1], strLine[0]);
                }
                setupLine = currentin.readLine();
            }
            currentin.close();
            is.close();
            ps.close();
            InputStream fis = null;
            try {
                logger.info("File versione attuale:" + localFile.toURI().toASCIIString());
                fis = new FileInputStream(localFile);
            } catch (IOException e) {
                logger.error("Errore apertura file", e);
            }
            // action.info is recreated on each run, so it holds only the commands from this
            // comparison.
            if (applyImagePath.exists()) {
                applyImagePath.delete();
            }
            PrintStream ps1 = new PrintStream(new FileOutputStream(applyImagePath));
            // Without a readable local manifest, no DELETE lines are produced and every server
            // entry stays in genDigests, so the whole file set is downloaded further below.
            if (fis != null) {
                BufferedReader datafis = new BufferedReader(new InputStreamReader(fis));
                String line = datafis.readLine();
                // Each local entry is matched by path against the server map. A different hash
                // means download and COPY, an equal hash means nothing to do, and a path absent on
                // the server becomes DELETE; matched paths are removed so only server-only files
                // remain afterwards.
                while (line != null) {
                    if (line.indexOf(":") != -1) {
                        logger.info("processo linea del server" + line);
                        String[] strLine = line.split(":");
                        String hash = genDigests.get(strLine[1]);
                        logger.info("hash non trovato nella versione precedente");
                        if (hash != null) {
                            if (!hash.equals(strLine[0])) {
                                String tmpfile = newImgUrl + strLine[1];
                                // resolveInside throws if the decoded target would fall outside
                                // the staging directory, before any download starts.
                                resolveInside(newImgFile, tmpfile);
                                String filetodown = server + strLine[1];
                                logger.info("Download :" + filetodown);
                                // The expected hash is the server's value, so the staged file must
                                // match the new manifest.
                                if (!downloadVerified(filetodown, hash, tmpfile, parameter)) {
                                    logger.error("Impossibile scaricare una versione coerente dell'aggiornamento");
                                    throw new IOException("Impossibile scaricare una versione coerente dell'aggiornamento");
                                }
                                ps1.println("COPY:" + strLine[1]);
                                logger.info("COPY:" + strLine[1]);
                                genDigests.remove(strLine[1]);
                                // A changed runtime.info also triggers a download of the JRE
                                // archive it describes into the install directory, named
                                // jre64.tar.gz on 64-bit and jre32.tar.gz otherwise. A failed
                                // download deletes the partial archive and aborts.
                                if (strLine[1].equals("runtime.info")) {
                                    String filert = current + "/jre32.tar.gz";
                                     if (Platform.is64Bit()) {
                                        filert = current + "/jre64.tar.gz";
                                    } 
                                    if (!downloadRuntime(tmpfile, filert, parameter)) {
                                        File f = new File(filert);
                                        if (f.exists()) {
                                            f.delete();
                                        }
                                        logger.error("Impossibile scaricare il nuovo runtime");
                                        throw new IOException("Impossibile scaricare il nuovo runtime");
                                    }
                                    logger.info("nuovo runtime scaricato");
                                }

                            } else {
                                genDigests.remove(strLine[1]);
                            }
                        } else {
                            logger.info("DELETE:" + strLine[1]);
                            ps1.println("DELETE:" + strLine[1]);

                        }
                    }
                    line = datafis.readLine();
                }
                datafis.close();
                fis.close();
            } else {
                logger.error("Impossibile aprire versione attuale del file");
            }
            // Entries left here exist only on the server, and each is downloaded, verified and
            // given a COPY line. Example: server lists a.jar h1, b.jar h2, c.jar h3 and local
            // lists a.jar h1, b.jar hX, d.jar h4; this gives COPY b.jar, DELETE d.jar, then COPY
            // c.jar, with a.jar untouched.
            Iterator<String> it = genDigests.keySet().iterator();
            while (it.hasNext()) {
                String newhash = it.next();
                String tmpfile = newImgUrl + newhash;
                resolveInside(newImgFile, tmpfile);
                String filetodown = server + newhash;
                if (!downloadVerified(filetodown, genDigests.get(newhash), tmpfile, parameter)) {
                    throw new IOException("Impossibile scaricare un versione coerente dell'aggiornamento");
                }
                logger.info("COPY:" + newhash);
                ps1.println("COPY:" + newhash);
            }
            ps1.close();
        }
    }


    /**
     * Makes the file at file URL tmpfile carry the SHA-1 hex hash. An existing matching file is
     * kept without downloading; otherwise the URL is streamed to disk while hashing, with one full
     * retry on mismatch. Returns true only when the final hash equals hash, so a null hash never
     * matches.
     */
    private static boolean downloadVerified(String filetodown, String hash, String tmpfile, ConfigParameter parameter) throws IOException {
        boolean existHashinDir = false;
        logger.info("url:" + filetodown);
        // The file URL is decoded back to a filesystem path, turning %20 into a space.
        String to = URLDecoder.decode((new URL(tmpfile)).getFile(), "UTF8");
        logger.info("to:" + to);
        File tmp = new File(to);
        if (tmp.exists()) {
            FileInputStream fis = new FileInputStream(tmp);
            digest.reset();

            byte[] b = new byte[1024];
            int len = fis.read(b);
            while (len != -1) {
                digest.update(b, 0, len);

                len = fis.read(b);
            }
            byte[] tmphash = new byte[digest.getDigestSize()];
            digest.doFinal(tmphash, 0);
            String tmphashStr = new String(Hex.encode(tmphash));
            existHashinDir = tmphashStr.equals(hash);
            fis.close();
        }
        if (!existHashinDir) {
            // Parent directories are created because staged paths such as lib/ext/x.jar may not
            // exist yet.
            tmp.getParentFile().mkdirs();
            tmp.createNewFile();

            FileOutputStream fos = new FileOutputStream(tmp);
            InputStream in = URLUtils.getStream(filetodown, parameter);
            digest.reset();

            byte[] b = new byte[1024];
            int len = in.read(b);
            while (len != -1) {
                digest.update(b, 0, len);
                fos.write(b, 0, len);
                len = in.read(b);
            }
            byte[] newhash2 = new byte[digest.getDigestSize()];
            digest.doFinal(newhash2, 0);
            String actualHash = new String(Hex.encode(newhash2));

            in.close();
            fos.close();
            // On a mismatch the file is deleted and downloaded exactly once more. The second
            // result decides the return value, and a file that still mismatches stays on disk.
            if (!actualHash.equals(hash)) {
                tmp.delete();
                fos = new FileOutputStream(tmp);
                in = URLUtils.getStream(filetodown, parameter);
                digest.reset();

                b = new byte[1024];
                len = in.read(b);
                while (len != -1) {
                    digest.update(b, 0, len);
                    fos.write(b, 0, len);
                    len = in.read(b);
                }
                newhash2 = new byte[digest.getDigestSize()];
                digest.doFinal(newhash2, 0);
                actualHash = new String(Hex.encode(newhash2));

                existHashinDir = actualHash.equals(hash);
                if (!existHashinDir) {
                    logger.error("Errore scarcato hash {} atteso hash {}", actualHash, hash);
                }
                in.close();
                fos.close();
            } else {
                existHashinDir = true;
            }

        }

        return existHashinDir;
    }


    /**
     * Dir da patchare
     * @param installDir Directory da patchare
     * @param patchDir Directory contenente l'update
     * @throws IOException, in caso di errore
     * @return aggiornato oppure no
     */
    public static boolean applyUpdate(String installDir, String patchDir, JProgressBar progressBar) throws IOException {
        boolean updated = false;
        File currentFolder = new File(installDir);
        File newImgFile = new File(patchDir);

        File localFile = new File(installDir + "/update.info");
        File applyImgPath = new File(patchDir + "/action.info");

        File apply = new File(patchDir + "/update.info");

        // Runs only when both outputs of prepareImage, action.info and update.info, are present in
        // patchDir; otherwise it returns false without touching installDir.
        if (applyImgPath.exists() && apply.exists()) {

            FileInputStream streamIn1 = new FileInputStream(applyImgPath);

            BufferedReader datain1 = new BufferedReader(new InputStreamReader(streamIn1));
            String strinfo1 = datain1.readLine();
            // Counts every line, including ones without a colon, so the bar maximum matches the
            // one step added per line below. For three lines the loop reads lines two and three,
            // then null, ending at count 3; an empty file gives 0.
            int count = 0;
            while (strinfo1 != null) {
                strinfo1 = datain1.readLine();
                count++;
            }
            streamIn1.close();
            datain1.close();

            if (progressBar != null) {
                progressBar.setMaximum(count);
                progressBar.setMinimum(0);
            }

            FileInputStream fis = new FileInputStream(applyImgPath);

            BufferedReader buffer = new BufferedReader(new InputStreamReader(fis));
            String line = buffer.readLine();
            while (line != null) {
                if (line.indexOf(":") != -1) {
                    String[] str = line.split(":");

                    if (str[0].equals("COPY")) {
                        
                        // Both ends are resolved and checked to lie inside their base directory
                        // before anything is deleted.
                        String to = currentFolder.toURI().toASCIIString() + str[1];
                        File tmpto = resolveInside(currentFolder, to);
                        String from = newImgFile.toURI().toASCIIString() + str[1];
                        File tmpfrom = resolveInside(newImgFile, from);
                        // The destination is deleted before the move, so when the staged source is
                        // missing the installed file is simply removed.
                        tmpto.delete();
                        if (tmpfrom.exists()) {
                            tmpto.getParentFile().mkdirs();
                            // renameTo moves the file when it can, and copyfile is the fallback
                            // when it returns false.
                            if (!tmpfrom.renameTo(tmpto)) {
                                FileUtils.copyfile(tmpfrom, tmpto);
                            }
                        }

                    } else if (str[0].equals("DELETE")) {
                        String to = currentFolder.toURI().toASCIIString() + str[1];
                        File tmpto = resolveInside(currentFolder, to);
                        // gui.conf is never deleted, matching its exclusion from generated
                        // manifests.
                        if (!tmpto.getName().equals("gui.conf")) {
                            tmpto.delete();
                        }
                    } else {
                        // An unknown command stops the run, leaving the commands already applied
                        // in place and the version file not yet replaced.
                        throw new IOException("Comando non riconosciuto");

                    }
                }
                if (progressBar != null) {
                    progressBar.setValue(progressBar.getValue() + 1);
                }
                line = buffer.readLine();
            }
            fis.close();
            buffer.close();
            // Aggionro il file di versione.
            localFile.delete();
            // The staged manifest replaces the local one only after every command has run, so
            // haveNewVersion then sees the new version.
            if (!apply.renameTo(localFile)) {
                FileUtils.copyfile(apply, localFile);
            }
            // The return value is whatever FileUtils.svuotaDir reports for the staging directory.
            updated = FileUtils.svuotaDir(newImgFile, false);

        }
        return updated;
    }


    /**
     * Reads runtime.info properties from the local file URL url and picks the hash key and archive
     * path for the running OS and bitness. It then downloads baseUrl plus /win or /linux and
     * jre32.tar.gz or jre64.tar.gz into tmpfile through downloadVerified. macOS returns true
     * without downloading, and any other OS returns false.
     */
    public static boolean downloadRuntime(String url, String tmpfile, ConfigParameter parameter) {
        FileInputStream in = null;
        boolean out = false;
        try {
            Properties p = new Properties();
            String filedecode = URLDecoder.decode((new URL(url)).getFile(), "UTF8");
            logger.info("file:" + filedecode);
            in = new FileInputStream(filedecode);
            p.load(in);
            String baseUrl = p.getProperty("url");
            logger.info("url_base:" + baseUrl);
            String javapath = System.getProperty("java.version");
            if (Platform.isWindows()) {
                if (Platform.is64Bit()) {
                    String version = p.getProperty("win64version");
                    String hash = p.getProperty("win64hash");
                    String url2 = baseUrl + "/win/jre64.tar.gz";
                    out = downloadVerified(url2, hash, (new File(tmpfile)).toURI().toASCIIString(), parameter);
                } else {
                    String version = p.getProperty("win32version");
                    String hash = p.getProperty("win32hash");
                    String url2 = baseUrl + "/win/jre32.tar.gz";
                    out = downloadVerified(url2, hash, (new File(tmpfile)).toURI().toASCIIString(), parameter);
                }
            } else if (Platform.isLinux()) {
                if (Platform.is64Bit()) {
                    String version = p.getProperty("lin64version");
                    String hash = p.getProperty("lin64hash");
                    String url2 = baseUrl + "/linux/jre64.tar.gz";
                    out = downloadVerified(url2, hash, (new File(tmpfile)).toURI().toASCIIString(), parameter);
                } else {
                    String version = p.getProperty("lin32version");
                    String hash = p.getProperty("lin32hash");
                    String url2 = baseUrl + "/linux/jre32.tar.gz";
                    out = downloadVerified(url2, hash, (new File(tmpfile)).toURI().toASCIIString(), parameter);
                }
            } else if (Platform.isMac()) {
                return true;
            } else {
                return false;
            }

        } catch (FileNotFoundException ex) {
            // In both catch branches the result is false, since out is only set once
            // downloadVerified returns normally.
            java.util.logging.Logger.getLogger(UpdaterUtils.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(UpdaterUtils.class.getName()).log(Level.SEVERE, null, ex);
            return out;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(UpdaterUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return out;
    }

    public static void getRuntimeFile(String basedir, String url, String output) throws IOException {
        // All four archives under basedir/win and basedir/linux must exist. The output holds the
        // base url, a version label taken from the running JVM's java.version, and each archive's
        // SHA-1 hex, under the keys downloadRuntime reads.
        OrderedProperties p = new OrderedProperties();
        File f = new File(basedir);
        if (!f.exists()) {
            throw new IOException("Base Dir not Found");
        }
         File windir32 = new File(f.getAbsolutePath() + File.separator + "win" + File.separator + "jre32.tar.gz");
        File windir64 = new File(f.getAbsolutePath() + File.separator + "win" + File.separator + "jre64.tar.gz");
        File lindir32 = new File(f.getAbsolutePath() + File.separator + "linux" + File.separator + "jre32.tar.gz");
        File lindir64 = new File(f.getAbsolutePath() + File.separator + "linux" + File.separator + "jre64.tar.gz");
        if (!windir32.exists()) {
            throw new IOException("32 Bit windows not found");
        }
         if (!windir64.exists()) {
            throw new IOException("64 Bit windows not found");
        } 
        if (!lindir32.exists()) {
            throw new IOException("32 Bit linux not found");
        }
         if (!lindir64.exists()) {
            throw new IOException("64 Bit windows not found");
        } 
        p.put("url", url);
        p.put("win32version", "Sample " + System.getProperty("java.version"));
        p.put("win32hash", computeDigest(windir32));
         p.put("win64version", "Sample " + System.getProperty("java.version"));
        p.put("win64hash", computeDigest(windir64)); 
        p.put("lin32version", "Sample " + System.getProperty("java.version"));
        p.put("lin32hash", computeDigest(lindir32));
         p.put("lin64version", "Sample " + System.getProperty("java.version"));
        p.put("lin64hash", computeDigest(lindir64));
        FileOutputStream fos = new FileOutputStream(output);
        p.store(fos, null);
        fos.close();

    }

    /**
     * Decodes the file URL to a path and throws IOException unless its canonical path starts with
     * base's canonical path plus a separator. The added separator makes base /opt/app reject
     * /opt/appx/f, canonicalization makes lib/../../etc resolve outside and fail, and base itself
     * is rejected too.
     */
    private static File resolveInside(File base, String url) throws IOException {
        File target = new File(URLDecoder.decode((new URL(url)).getFile(), "UTF8"));
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Percorso non valido: " + url);
        }
        return target;
    }

    /**
     * Returns the lowercase hex SHA-1 of the whole file, read in 1024-byte chunks through the
     * shared digest.
     */
    private static String computeDigest(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        digest.reset();

        byte[] b = new byte[1024];
        int len = fis.read(b);
        while (len != -1) {
            digest.update(b, 0, len);

            len = fis.read(b);
        }
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        String sha1Hash = new String(Hex.encode(hash));
        fis.close();
        return sha1Hash;

    }
}
