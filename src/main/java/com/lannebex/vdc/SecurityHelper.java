/*
 * Builds a certificate signing request for a device. GetCSRJsonObject generates an RSA key pair
 * through RSAKeyGenUtils and signs a PKCS#10 request over a fixed subject with SHA256withRSA.
 * ConvertToPEM then turns the request into PEM text. Both keys are saved as Base64 in the
 * StoreFile at MonitorAgent.storeFilePath before a JSON object is filled with the device id and
 * the PEM. Each early return hands back the object still empty, so callers tell success by whether
 * those fields are present.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;

class SecurityHelper {

    private final static String TAG = SecurityHelper.class.getSimpleName();

    /**
     * X.500 distinguished-name template; the seven placeholders are filled in order as country,
     * state, locality, organization, unit, common name and email.
     */
    private static final String CN_PATTERN = "C=%s, ST=%s, L=%s, O=%s, OU=%s, CN=%s, EMAILADDRESS=%s";

    public JSONObject GetCSRJsonObject( RSAKeyGenUtils.KeySize keySize, final String deviceId) {

        JSONObject csrJSON = new JSONObject();

        try {

            // Every subject field is a constant; deviceId is not part of the subject and appears
            // only in the JSON output.
            final String NAME_SUBJECT = String.format(CN_PATTERN, "US", "CA", "San Diego", "ExampleCorp", "ViewRight Web", "web_android", "abc.vendor.example");

            //Generate Keys
            KeyPair keyObj = RSAKeyGenUtils.KeyGenration(keySize);
            if(keyObj == null)
            {
                Log.d(TAG, "Invalid Key Generated, keyPair is null");
                return csrJSON;
            }

            PrivateKey privateKey = keyObj.getPrivate();
            PublicKey publicKey = keyObj.getPublic();

            if (privateKey == null || publicKey == null ) {
                Log.d(TAG, "Invalid value of privateKey or publicKey is null");
                return csrJSON;
            }


            //create csr
            X500Principal subject = new X500Principal(NAME_SUBJECT);
            // The private key signs the request, proving possession of the key whose public half
            // the request carries.
            ContentSigner signGen = new JcaContentSignerBuilder(GetSignatureAlgo()).build(privateKey);

            if (signGen == null) {
                Log.d(TAG, "Invalid value of subject or signGen is null");
                return csrJSON;
            }
            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
            PKCS10CertificationRequest csr = builder.build(signGen);

            if (csr == null) {
                Log.d(TAG, "Invalid value of builder or csr is null");
                return csrJSON;
            }

            //Convert csr into PEM Format
            StringBuilder csrBasePEMFormat = new StringBuilder();
            StringBuilder base64PrivKey = new StringBuilder();
            StringBuilder base64PubKey = new StringBuilder();

            //convert csr request to PEM format
            boolean success = ConvertToPEM("CERTIFICATE REQUEST", csr.getEncoded(), csrBasePEMFormat);
            if (!success) {
                Log.d(TAG, "Failed to Convert CSR Request into PEM Format");
                return csrJSON;
            }

            //Save public key , private key in storage
            if(RSAKeyGenUtils.KeyPairObjToBase64(keyObj, base64PubKey, base64PrivKey) != RSAErrorCode.OK){
                Log.e(TAG, "Failed to convert keypair to base64 public key and private key");
                return csrJSON;

            }
            StoreFile MyStoreFileObj = new  StoreFile(MonitorAgent.storeFilePath);

            StoreFile.StoreFileErrorCode retVal;

            retVal = MyStoreFileObj.writeField("pubKey", base64PubKey.toString());
            if(retVal != StoreFile.StoreFileErrorCode.Success)
            {
                Log.d(TAG, "Failed to write public key on storage");
                return csrJSON;
            }
            retVal = MyStoreFileObj.writeField("privKey", base64PrivKey.toString());
            if(retVal != StoreFile.StoreFileErrorCode.Success)
            {
                Log.d(TAG, "Failed to write private key on storage");
                return csrJSON;
            }

            //create json output
            csrJSON.put("deviceId", deviceId);
            csrJSON.put("csr", csrBasePEMFormat.toString());

        } catch (java.lang.Exception io) {
            Log.d(TAG, "Failed to Create CSR error = "+io.getMessage());
        }
        return csrJSON;
    }
    private boolean ConvertToPEM (String desc, byte[] fieldDERFormat, StringBuilder fieldPEMFormat)
    {
        // Appends to the caller's builder rather than replacing it; on an exception the append is
        // never reached, so the builder stays as it was and false is returned.
        boolean retVal = true;

        try {
            PemObject pemObj = new PemObject(desc, fieldDERFormat);
            StringWriter swrite = new StringWriter();
            JcaPEMWriter pemwrite = new JcaPEMWriter(swrite);

            pemwrite.writeObject(pemObj);
            // Closing the PEM writer flushes its buffered output into the StringWriter, so reading
            // swrite before this could miss text.
            pemwrite.close();
            swrite.close();

            fieldPEMFormat.append(swrite.toString());
        } catch (Exception e) {
            Log.d(TAG, "Failed to Convert "+desc+"into PEM Format error = "+e.getMessage());
            retVal = false;
        }

        return retVal;
    }

    /**
     * Must name an RSA signature algorithm, since the signer is built with the RSA private key
     * from KeyGenration.
     */
    private String GetSignatureAlgo() {

        return "SHA256withRSA";
    }


}
