/*
 * Turns an uploaded .cer or .crt server certificate and its private key into the parts that the
 * CertificateChainBuilder base class asks for: private key, alias, server certificate,
 * intermediate chain and root CA. The constructors first settle the key input. A .key path is kept
 * as given, and anything else is opened as a JKS keystore, with its key written out as a PEM file
 * in the current user's import workspace. validateUploadedFiles then checks the file extensions
 * and that the certificate matches the key. The chain comes either from auto-download, which is
 * the default, or from the uploaded intermediate files. obtainRootCACertificate reads, and may
 * extend, the intermediate array held on the shared certificateResponseObject.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jcajce.provider.asymmetric.util.ExtendedInvalidKeySpecException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Builds a certificate chain from an uploaded .cer or .crt certificate and its
 * key file.
 */
public class CERorCRTCertificateChainBuilder extends CertificateChainBuilder
{

    /**
     * Path of the PEM key read by validation and by obtainPrivateKey; it stays null when keystore
     * extraction logged an error instead of throwing.
     */
    String uploadedCertificateKeyFile=null;
    /**
     * Uploaded intermediate certificate paths, read only when auto-download is turned off; the
     * four-argument constructor leaves this null.
     */
    List<String> uploadedIntermediateCertificateFiles=null;

    /**
     * Key extraction runs after the base constructor and can throw SyMException for a corrupted
     * keystore or a wrong password.
     */
    public CERorCRTCertificateChainBuilder(String uploadedCertificateFilePath,
            String uploadedCertificateKeyStoreFile,
            String password,
            Properties userConfigProperties,
            List<String> uploadedIntermediateCertificatesFiles) throws SyMException
    {
        
        super(uploadedCertificateFilePath,userConfigProperties,password);
       this.uploadedCertificateKeyFile = extractCertificateKeyFile(uploadedCertificateKeyStoreFile, password);
        this.uploadedIntermediateCertificateFiles = uploadedIntermediateCertificatesFiles;
    }
    
    /**
     * With no intermediate files given, turning auto-download off makes obtainCertificateChain
     * return null.
     */
    public CERorCRTCertificateChainBuilder(String uploadedCertificateFilePath,
            String uploadedCertificateKeyStoreFile,
            String password,
            Properties userConfigProperties) throws SyMException
    {
        
        super(uploadedCertificateFilePath,userConfigProperties,password);
       this.uploadedCertificateKeyFile = extractCertificateKeyFile(uploadedCertificateKeyStoreFile, password);
        this.uploadedIntermediateCertificateFiles = null;
    }

    /**
     * Checks run in this order: base checks, certificate extension, key extension, then whether
     * the certificate and key match. The first failure throws a SyMException whose code identifies
     * the check.
     */
    @Override
    protected void validateUploadedFiles() throws Exception
    {
        //Check default validations
        super.validateUploadedFiles();
        
        //Check input type specific validations
         if(!certificateUtil.getExtension(uploadedCertificateFilePath).equalsIgnoreCase(".crt")&&(!certificateUtil.getExtension(uploadedCertificateFilePath).equalsIgnoreCase(".cer")))
         {
             // The extension test ignores case, so ".CER" and ".Crt" are also accepted.
             throw new SyMException(80014,"Uploaded certificate is not CRT or CER format",new Exception());
         }
         // The key path checked here is the one produced by extractCertificateKeyFile, so a
         // keystore upload has already been turned into an sdp.key file.
         if(!certificateUtil.getExtension(uploadedCertificateKeyFile).equalsIgnoreCase(".key"))
          {
              throw new SyMException(80015,"Uploaded key file is invalid or has an invalid extension",new Exception());
          }
          
          Boolean isVerified = false;
          try{
              // The certificate is loaded through the validating loader here, unlike the loader
              // used for the alias.
              isVerified = CertificateUtils.isValidCertificateAndPrivateKey(CertificateUtils.loadX509CertificateFromFile(new File(uploadedCertificateFilePath)),CertificateUtils.loadPrivateKeyFromFile(new File(uploadedCertificateKeyFile)));
          }
          catch(ExtendedInvalidKeySpecException e){
              // An encrypted PEM key surfaces from the key loader as
              // ExtendedInvalidKeySpecException and is reported with its own code, 80027.
              throw new SyMException(80027,"Encrypted key file uploaded. Decrypt it and upload it again",new Exception());
          }
          
          // A certificate and key that load but do not match are rejected with code 80013.
          if(!isVerified){
              throw new SyMException(80013, "The signature of the certificate "+uploadedCertificateFilePath+" could not be verified using the given keyFile ", new Exception());
          }
    }
    
    /**
     * Reads the PEM key from disk again on every call instead of keeping it from validation.
     */
    @Override
    protected PrivateKey obtainPrivateKey() throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, Exception
    {
       PrivateKey privateKey = CertificateUtils.loadPrivateKeyFromFile(new File(uploadedCertificateKeyFile));
       return privateKey;
    }

    /**
     * Uses the first CN value of the subject as the alias, loading the certificate without a
     * validity check so that an expired certificate still yields an alias. For a subject of
     * "CN=desk.example.com, O=Org", this returns "desk.example.com". A subject with no CN makes
     * the [0] index throw.
     */
    @Override
    protected String obtainServerCertificateAlias() throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception
    {
       Certificate serverCertificate = CertificateUtils.loadX509CertificateFromFileWithoutValidation(new File(uploadedCertificateFilePath));
       X500Name x500name = new JcaX509CertificateHolder((X509Certificate)serverCertificate).getSubject();
       RDN cn = x500name.getRDNs(BCStyle.CN)[0];
       return IETFUtils.valueToString(cn.getFirst().getValue());
    }

     @Override
    protected Certificate obtainServerCertificate(Boolean isValidationEnabled) throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
       // Only Boolean.FALSE skips validation, so a null flag is treated as enabled.
       if (Boolean.FALSE.equals(isValidationEnabled)) {
           return CertificateUtils.loadX509CertificateFromFileWithoutValidation(new File(uploadedCertificateFilePath));
       }
       return CertificateUtils.loadX509CertificateFromFile(new File(uploadedCertificateFilePath));
    }

    @Override
    protected Certificate[] obtainCertificateChain(Boolean isValidationEnabled) throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
        List<Certificate> certificateChainList = new ArrayList<>();
        // When the property is missing, the default is "true", so intermediates are downloaded
        // unless the user turns this off.
        Boolean isAutoDownloadIntermediateCerts = Boolean.valueOf(userConfigProperties.getProperty("isAutoDownloadIntermediateCerts", Boolean.TRUE.toString()));
        if (isAutoDownloadIntermediateCerts) {
            // The download folder is queued for cleanup before the download runs, so it is listed
            // even if the download then throws.
            certificateResponseObject.tempFoldersListToDeleteFinally.add(ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser + File.separator + "downloaded_files");
            certificateChainList = this.autoDownloadIntermediateCerts(ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser + File.separator + "downloaded_files");
        } else if (uploadedIntermediateCertificateFiles != null) {
            for (String currentIntermediateFileName: uploadedIntermediateCertificateFiles) {
                // Uploaded intermediates always go through the validating loader, whatever
                // isValidationEnabled says.
                certificateChainList.add(CertificateUtils.loadX509CertificateFromFile(new File(currentIntermediateFileName)));
            }
        }
        // An empty list becomes null rather than an empty array.
        if (certificateChainList.isEmpty()) {
            return null;
        } else {
            return certificateChainList.toArray(new Certificate[certificateChainList.size()]);
        }
    }

    /**
     * The isValidationEnabled flag is not read here, and a root that is found always gets its
     * validity checked.
     */
    @Override
    protected Certificate obtainRootCACertificate(Boolean isValidationEnabled) throws CertificateParsingException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException
    {
        Certificate rootCACert = null;
        if(this.certificateResponseObject.intermediateCertificate!=null)
        {
            // First looks for the root among the intermediates themselves.
            rootCACert = CertificateUtils.getRootCACertificateFromCertificates(this.certificateResponseObject.intermediateCertificate);
            if(rootCACert==null)
            {
                // If no root is among them, a matching root is sought in the cacerts store. When
                // one is found, it is appended to the end of the intermediate array on the
                // response object, so later steps see the full chain.
                rootCACert = CertificateUtils.getMatchingRootCertFromCACertsFile(Arrays.asList(this.certificateResponseObject.intermediateCertificate));
                if(rootCACert!=null)
                {
                    ArrayList<Certificate> newCertList = new ArrayList<>(Arrays.asList(this.certificateResponseObject.intermediateCertificate));
                    newCertList.add(rootCACert);
                    Certificate[] newCertArray = new Certificate[newCertList.size()];
                    newCertList.toArray(newCertArray);
                    this.certificateResponseObject.intermediateCertificate = newCertArray;
                }
            }
        }

        if (rootCACert!=null)
        {
            X509Certificate x509certificate = (X509Certificate) rootCACert;
            // An expired or not-yet-valid root throws the matching CertificateExpiredException or
            // CertificateNotYetValidException.
            x509certificate.checkValidity();

        }
        return rootCACert;
    
    }
        
    /**
     * Returns the path of a PEM format key file. When the uploaded file is not
     * already a .key file, the private key is extracted from the JKS keystore.
     *
     * @param uploadedCertificateKeyStoreFile
     * @throws com.calvodex.servicedesk.ssl.framework.server.exception.SyMException
     */
 
    protected String extractCertificateKeyFile(String uploadedCertificateKeyStoreFile, String password) throws SyMException {

        // Any extension other than .key, ignoring case, is treated as a JKS keystore.
        String fileExtension = CertificateUtil.getInstance().getExtension(uploadedCertificateKeyStoreFile);
        if (!".key".equalsIgnoreCase(fileExtension)) {

            String privateKeyFilePath = null;

            try {
                KeyStore keyStore = KeyStore.getInstance("JKS");
                try (InputStream keyStoreInputStream = fileAccessApi.readFile(uploadedCertificateKeyStoreFile)) {
                    // The same password opens the keystore here and unlocks the key entry below.
                    keyStore.load(keyStoreInputStream, password.toCharArray());
                }
                Enumeration e = keyStore.aliases();
                String certAlias = null;

                // Stops at the first alias that holds a key. If none does, the loop ends on the
                // last alias listed, or leaves null for an empty keystore.
                while (e.hasMoreElements()) {
                    certAlias = (String) e.nextElement();
                    if (keyStore.isKeyEntry(certAlias)) {
                        break;
                    }

                }
                
                // When no key comes back, nothing is written and the method returns null.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(certAlias, password.toCharArray());
                if (privateKey != null) {
                    // The file name is fixed, so each extraction overwrites the sdp.key left by
                    // the previous one in the same workspace.
                    privateKeyFilePath = ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser + File.separator + "sdp.key";
                    // The key's getEncoded bytes are wrapped under the "RSA PRIVATE KEY" PEM
                    // label.
                    PemObject pemObject = new PemObject("RSA PRIVATE KEY", privateKey.getEncoded());
                   
                    PemWriter pemWriter = new PemWriter(new OutputStreamWriter(new FileOutputStream(privateKeyFilePath)));
                    try {
                        pemWriter.writeObject(pemObject);
                    } finally {
                        // Closing the writer also flushes the PEM text to the file.
                        pemWriter.close();
                    }
                }
                return privateKeyFilePath;

            } catch (EOFException ex) {
                // EOFException is caught before IOException, its superclass, so a truncated
                // keystore is reported as corrupted and not as a wrong password.
                throw new SyMException(80023, "Given PFX or JKS or Keystore certificate is corrupted", ex);
            } catch (KeyStoreException ex) {
                LOGGER.log(Level.SEVERE, "Key store not instantiated.. PFX or JKS or Keystore may be in a different format", ex);
            } catch (NoSuchProviderException ex) {
                LOGGER.log(Level.SEVERE, "BC Provider not supported..send the logs..", ex);
            } catch (IOException ex) {
                // Any other IOException from loading, which includes a wrong keystore password,
                // becomes code 80022.
                throw new SyMException(80022, "PFX or JKS or Keystore Password given is wrong", ex);
            } catch (NoSuchAlgorithmException ex) {
                LOGGER.log(Level.SEVERE, "Algorithm used was not supported by the tool.. send the logs", ex);
            } catch (CertificateException ex) {
                LOGGER.log(Level.SEVERE, "Certificate failed to initialize..send the logs", ex);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in handling the file", ex);
            }
            // Errors other than the two rethrown above are only logged, so the constructor
            // finishes with a null key path.
            return privateKeyFilePath;
        } else {
            return uploadedCertificateKeyStoreFile;
        }
    }
}
