/*
 * Keeps one JSON object in a file named vdcstore.dat inside a given directory. Each field value is
 * AES-encrypted, and a SHA-256 hash of the remaining fields is stored under "hash". Reads and
 * writes both start with readAllFields, which loads the whole file, strips the hash and checks it
 * again, and deletes the file when it cannot be parsed, has no hash or fails the check. Writers
 * then add their encrypted values to that object, hash it again and overwrite the whole file, so
 * every change is a full read-modify-write. createStore and the read and write methods take
 * STORE_LOCK around the private open, read and close helpers, which keep at most one open stream
 * per instance in mFileWriter or mFileReader.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that is used to create a file in the filesystem which will be used
 * by the VDC library to store fields as JSON. Field values are encrypted with
 * a key derived from the hashed device ID, and the file content is protected
 * by an integrity hash stored in the "hash" field.
 */
public class StoreFile {
    private final static String TAG = MonitorLogin.class.getSimpleName();

	/**
	 * Static, so the device id hash is fetched once and reused by later instances; while it stays
	 * empty, initFields asks MonitorAgent again on each construction.
	 */
	private static String mDeviceId = "";   
    // Every instance works on the same file: a read while another thread rewrites it would find
    // it truncated and delete it, so the file is read and written by one thread at a time.
    private static final ReentrantLock STORE_LOCK = new ReentrantLock();
    /**
     * A directory; the store file path is always built as this value plus the separator plus
     * mFileName.
     */
    private String mFilePath;
    private String mFileName = "vdcstore.dat";
    /**
     * Set by openStoreForWrite and cleared by closeStore; a non-null value makes openStoreForWrite
     * reuse the stream instead of opening a new one.
     */
    private FileOutputStream mFileWriter = null;
    /**
     * openStoreForWrite closes this before creating the writer, and openStoreForRead closes the
     * writer before creating this, so one instance never holds both streams.
     */
    private FileInputStream mFileReader = null;
    /**
     * Stays null when no device id hash was available or construction threw; the encrypt and
     * decrypt paths check for this and return FailedEncrypt or FailedDecrypt.
     */
    private AESCryptoUtils mAESCryptoUtils = null;

    /**
     * The public methods report every outcome through these values and do not throw; exceptions
     * are caught inside and mapped to one of these codes.
     */
    public enum StoreFileErrorCode {
        Success, 
        FailedCreate, 
        FailedDelete, 
        FailedIntegrity, 
        FailedIntegrityGen,
        FailedWrite, 
        FailedOpen,
        FailedClose, 
        FailedRead, 
        BadFile, 
        FailedFieldNonExist,
        FailedEncrypt, 
        FailedDecrypt,
        BadArgument,
    };

    /**
     * Constructor for StoreFile class, for the store in the app's own files folder.
     */
    public StoreFile() {
        // If key setup fails, the store can still be created and deleted, but encrypting or
        // decrypting a value ends in FailedEncrypt or FailedDecrypt.
        initFields();
        // vdcstore.dat is appended to this directory whenever the file is opened, checked or
        // deleted.
        this.mFilePath = MonitorAgent.storeFilePath;
    }

    public StoreFile(String FilePath) {
        initFields();
        this.mFilePath = FilePath;
    }

    private void initFields() {
        // MonitorAgent is queried only while no hash is cached, so later instances reuse the first
        // non-empty value.
        if (mDeviceId.isEmpty()) {
            mDeviceId = MonitorAgent.getInstance().GetDeviceIdHashedValue();
        }
        // Without a device id there is nothing to derive a key from, so the method returns and
        // leaves mAESCryptoUtils null.
        if (mDeviceId.isEmpty()) {
            Log.d(TAG, "Failed to get device Id to generate key from KDA");
            return;
        }
        byte[] keyBytes = KDA.DeriveKey(mDeviceId);
        /* Fixed IV used for each encryption/decryption pair */
        final byte initV[] = {
            (byte) 0xD2, (byte) 0xC7, 0x0A, 0x72,
            (byte) 0xAA, 0x34, 0x11, (byte) 0xDE,
            0x2E, 0x13, (byte) 0xBF, 0x44,
            0x19, (byte) 0xA9, (byte) 0xBa, 0x05,
        };
        // The derived key and the same fixed IV bytes go to each new AESCryptoUtils; an exception
        // here leaves the cipher null instead of failing the constructor.
        try {
            mAESCryptoUtils = new AESCryptoUtils(keyBytes, initV);
        } catch (Exception e) {
            Log.d(TAG, "Error constructing AESCryptoUtils");
        }
    }

    /**
     * Public function that creates and opens a new vdc store file, if one
     * does not exist already.  If successful, it also adds the hash field into the store file.
     * Other fields can be added to the store file, after the hash is added.
     * 
     * @return StoreFileErrorCode values returned
     */
    public StoreFileErrorCode createStore() {
        StoreFileErrorCode err = StoreFileErrorCode.Success;
        
        // Held across the existence check, the creation and the first write, so a locked reader
        // never finds the new file before its hash is in it.
        STORE_LOCK.lock();
        try {
            File fd = new File(mFilePath + File.separator + mFileName);
            // An existing file counts as Success without its content being checked; readAllFields
            // catches a corrupt file later.
            if (fd.exists()) {
                Log.d(TAG, "Store file " + mFilePath + " already exists at " + mFilePath); 
                return err;
            }
            // A false result means the file exists after all; an I/O error throws instead and also
            // ends as FailedCreate.
            boolean b = fd.createNewFile();
            if (!b) {
                Log.d(TAG, "Failed to create Store file " + mFilePath + " at " + mFilePath); 
                return StoreFileErrorCode.FailedCreate;
            }
            err = openStoreForWrite();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to open store file in createStore");
                return err;
            }

            // The first hash is taken over the empty object, so a new file holds only the hash
            // key: it is written as {"hash":H}, where H is the hash of "{}".
            JSONObject dataInt = new JSONObject();
            String hashData = GenerateIntegrityHash(dataInt.toString());
            dataInt.put("hash", hashData);
            mFileWriter.write(dataInt.toString().getBytes());
            
            // Closing releases the writer and clears mFileWriter, so the next open creates a fresh
            // stream.
            err = closeStore();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in createStore");
                return err;
            }
            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            Log.d(TAG, "Failed to create Store file " + mFilePath + " at " + mFilePath + " error = " + e.getMessage());
            err = StoreFileErrorCode.FailedCreate;
        } finally {
            // Released in finally, so the early returns inside the try also free the lock.
            STORE_LOCK.unlock();
        }

        return err; 
    }

    /**
     * Public function that deletes the store file, if exists already.  
     * 
     * @return StoreFileErrorCode values returned
     */
    public StoreFileErrorCode deleteStore() {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        try {
            File fd = new File(mFilePath + File.separator + mFileName);
            // A missing file is treated as already deleted and returns Success.
            if (!fd.exists()) {
                Log.d(TAG, "Store file " + mFilePath + " does not exists at " + mFilePath); 
                return err;
            }
            // Also called from the locked read and write paths when the content is bad, where it
            // runs while the caller holds STORE_LOCK.
            boolean b = fd.delete();
            if (!b) {
                Log.d(TAG, "Failed to delete Store file " + mFilePath + " at " + mFilePath); 
                return StoreFileErrorCode.FailedDelete;
            }
            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            Log.d(TAG, "Failed to delete Store file " + mFilePath + " at " + mFilePath + " error = " + e.getMessage());
            err = StoreFileErrorCode.FailedDelete;
        }

        return err; 
    }

    /**
     * Public function to write a single field in the store file.
     * 
     * @param fieldName field name to be added into the store file
     * @param fieldValue field value to be added into the store file
     * @return StoreFileErrorCode values returned
     */
    public StoreFileErrorCode writeField(String fieldName, String fieldValue) {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        STORE_LOCK.lock();
        try {
            // readAllFields returns the verified object without its "hash" key, so the new hash
            // below covers the fields alone.
            JSONArray dataInt = new JSONArray();
            err = readAllFields(dataInt);
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to read store file in writeField");
                return err;
            }

            if (dataInt.length() <= 0) {
                Log.d(TAG, "Invalid Store File, deleting store file in writeField");
                deleteStore();
                return StoreFileErrorCode.BadFile;
            }

            String encData = null;

            if (mAESCryptoUtils == null) {
                Log.d(TAG, "AESCryptoUtils is null, Failed to encrypt" + fieldName + " value in writeField");
                return StoreFileErrorCode.FailedEncrypt;
            }

            // Null and empty values are rejected as FailedEncrypt before anything is opened, so
            // the file is left as it was.
            if (fieldValue == null || fieldValue.isEmpty()) {
                Log.d(TAG, "Field " + fieldName + " to be encrypted is not a valid value");
                return StoreFileErrorCode.FailedEncrypt;
            }

            encData = mAESCryptoUtils.encode(fieldValue);
            if (encData == null) {
                Log.d(TAG, "Failed to encrypt field " + fieldName + " value in writeField");
                return StoreFileErrorCode.FailedEncrypt;
            }
            // For example, a file holding {"hash":H} yields {} here; after the put it is {"a":E},
            // its hash H2 is added, and {"a":E,"hash":H2} replaces the file. A field that already
            // exists under the same name is overwritten.
            JSONObject jsonObj = (JSONObject) dataInt.get(0);
            jsonObj.put(fieldName, encData);
            // Hashed before "hash" is put back, matching readAllFields, which removes "hash"
            // before checking; the check needs the object to give the same text after it is
            // written and parsed again.
            String hashData = GenerateIntegrityHash(jsonObj.toString());
            jsonObj.put("hash", hashData);

            // The writer opens without append, so the file is truncated and the whole object
            // written anew; STORE_LOCK keeps locked readers from seeing it half written.
            err = openStoreForWrite();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to open store file in createStore");
                return err;
            }

            mFileWriter.write(jsonObj.toString().getBytes());
            
            err = closeStore();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in createStore");
                return err;
            }
            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            // Any other exception, JSON or I/O, is reported as FailedWrite.
            Log.d(TAG, "Failed to write field " + fieldName +  " in Store file error = " + e.getMessage());
            err = StoreFileErrorCode.FailedWrite;
        } finally {
            STORE_LOCK.unlock();
        }
        return err; 
    }

    /**
     * Public function to write multiple fields in the store file, that are stored in a JSONObject.
     * 
     * @param fieldsObj field names and values to be added into the store file
     * @return StoreFileErrorCode values returned
     */
    public StoreFileErrorCode writeFields(JSONObject fieldsObj) {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        STORE_LOCK.lock();
        try {
            JSONArray dataInt = new JSONArray();
            err = readAllFields(dataInt);
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to read store file in writeFields");
                return err;
            }

            if (dataInt.length() <= 0) {
                Log.d(TAG, "Invalid Store File, deleting store file in writeFields");
                deleteStore();
                return StoreFileErrorCode.BadFile;
            }

            // Every value is checked and encrypted into the object in memory before the file is
            // opened, so a failing value returns with the file unchanged. An empty fieldsObj
            // rewrites the same content with a fresh hash.
            JSONObject jsonObj = (JSONObject) dataInt.get(0);
            for (Iterator<String> iterator = fieldsObj.keys(); iterator.hasNext(); ) {
                String fieldName = iterator.next();
                String fieldValue = fieldsObj.getString(fieldName);
                String encData = null;

                if (mAESCryptoUtils == null) {
                    Log.d(TAG, "AESCryptoUtils is null, Failed to encrypt" + fieldName + " value in writeField");
                    return StoreFileErrorCode.FailedEncrypt;
                }

                if (fieldValue == null || fieldValue.isEmpty()) {
                    Log.d(TAG, "Field " + fieldName + " to be encrypted is not a valid value");
                    return StoreFileErrorCode.FailedEncrypt;
                }

                encData = mAESCryptoUtils.encode(fieldValue);
                if (encData == null) {
                    Log.d(TAG, "Failed to encrypt field " + fieldName + " value in writeFields");
                    return StoreFileErrorCode.FailedEncrypt;
                }
                jsonObj.put(fieldName, encData);
            }
           
            String hashData = GenerateIntegrityHash(jsonObj.toString());
            jsonObj.put("hash", hashData);

            err = openStoreForWrite();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to open store file in createStore");
                return err;
            }

            mFileWriter.write(jsonObj.toString().getBytes());
            
            err = closeStore();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in createStore");
                return err;
            }
            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            Log.d(TAG, "Failed to write fields in Store file error = " + e.getMessage());
            err = StoreFileErrorCode.FailedWrite;
        } finally {
            STORE_LOCK.unlock();
        }
        return err; 
    }

    /**
     * Public function to read a single field in the store file.
     * 
     * @param fieldName field name value to be read from the store file
     * @param fieldValue field value read from the store file
     * @return StoreFileErrorCode values returned
     */
    public StoreFileErrorCode readField(String fieldName, StringBuilder fieldValue) {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        STORE_LOCK.lock();
        try {
            JSONArray dataInt = new JSONArray();
            err = readAllFields(dataInt);
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to read store file in readField");
                return err;
            }

            if (dataInt.length() <= 0) {
                Log.d(TAG, "Invalid Store File, deleting store file in readField");
                deleteStore();
                return StoreFileErrorCode.BadFile;
            }
            JSONObject jsonObj = (JSONObject) dataInt.get(0);
            // A missing name is reported as FailedFieldNonExist before the cipher is checked.
            if (jsonObj.has(fieldName) == false) {
                Log.d(TAG, "Field " + fieldName + " doesnot exists in store file");
                return StoreFileErrorCode.FailedFieldNonExist;
            }
            String encData = jsonObj.getString(fieldName);
            String decData = null;

            if (mAESCryptoUtils == null) {
                Log.d(TAG, "AESCryptoUtils is null, Failed to decrypt field " + fieldName + " value in readField");
                return StoreFileErrorCode.FailedDecrypt;
            }

            decData = mAESCryptoUtils.decode(encData);
            if (decData == null) {
                Log.d(TAG, "Failed to decrypt field " + fieldName + " value in readField");
                return StoreFileErrorCode.FailedDecrypt;
            }
            // The caller's builder is cleared only after decryption succeeds, so on any failure it
            // keeps its previous contents.
            fieldValue.delete(0, fieldValue.length());
            fieldValue.append(decData);

            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            Log.d(TAG, "Failed to read field " + fieldName + " from Store file error = " + e.getMessage());
            err = StoreFileErrorCode.FailedRead;
        } finally {
            STORE_LOCK.unlock();
        }
        return err; 
    }

    /**
     * Public function to read all fields in the store file.
     * 
     * @param fieldsObj JSONArray that receives a JSONObject of all decrypted field name-field value pairs in store file
     * @return StoreFileErrorCode values returned
     */
    public StoreFileErrorCode readAll(JSONArray fieldsObj) {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        STORE_LOCK.lock();
        try {
            // The verified object is appended to the caller's array, and element 0 is read below.
            // The array must therefore be passed in empty for element 0 to be the store object.
            err = readAllFields(fieldsObj);
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to read store file in readAll");
                return err;
            }

            if (fieldsObj.length() <= 0) {
                Log.d(TAG, "Invalid Store File, deleting store file in readAll");
                deleteStore();
                return StoreFileErrorCode.BadFile;
            }
            JSONObject jsonObj = (JSONObject) fieldsObj.get(0);
            // Values are decrypted in place, so on success element 0 maps each field name to its
            // plain value. A store holding only its hash yields an empty object even when the
            // cipher is null. A failure partway through leaves earlier fields decrypted and later
            // ones still encrypted.
            for (Iterator<String > iterator = jsonObj.keys(); iterator.hasNext(); ) {
                String fieldName = iterator.next();
                String encData = jsonObj.getString(fieldName);
                String decData = null;

                if (mAESCryptoUtils == null) {
                    Log.d(TAG, "AESCryptoUtils is null, Failed to decrypt field " + fieldName + " value in readField");
                    return StoreFileErrorCode.FailedDecrypt;
                }
                decData = mAESCryptoUtils.decode(encData);
                if (decData == null) {
                    Log.d(TAG, "Failed to decrypt field " + fieldName + " value in readAll");
                    return StoreFileErrorCode.FailedDecrypt;
                }
                jsonObj.put(fieldName, decData);
            }
            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            Log.d(TAG, "Failed to read fields from Store file error = " + e.getMessage());
            err = StoreFileErrorCode.FailedRead;
        } finally {
            STORE_LOCK.unlock();
        }
        return err; 
    }

    /**
     * Public function to read the privacy key ("key" field) from the store file.
     * 
     * @param value Reference to a StringBuilder instance, that will store the privacy key
     * @return StoreFileErrorCode values returned
     */
    public StoreFileErrorCode readPrivacyKey(StringBuilder value) {
        // A null builder is rejected up front; readField would otherwise fail on it only after
        // reading and decrypting, and report FailedRead.
        if (value == null) {
            return StoreFileErrorCode.BadArgument;
        }
        return readField("key", value);
    }

    /**
     * Expects the caller to hold STORE_LOCK. On success it appends the parsed object, verified and
     * without "hash", to fieldsObj.
     */
    private StoreFileErrorCode readAllFields(JSONArray fieldsObj) {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        try {
            err = openStoreForRead();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to open store file in readAllFields");
                return err;
            }
            // The buffer is sized from the file's current length and filled by one read call. A
            // zero-length file gives no JSON text, so the JSONException path deletes it as an
            // invalid file.
            byte[] data = new byte[(int)GetStoreFileLength()];
            mFileReader.read(data);
            JSONObject jsObj = new JSONObject(new String(data, "UTF-8"));
            String hashData = null;
            if (jsObj.has("hash") == false) {
                Log.d(TAG, "Invalid Store file, hash doesnot exists in readAllFields, deleting store file");
                // The reader is closed before the file is deleted, so the file is not held open
                // while it is removed.
                closeStore();

                deleteStore();
                return StoreFileErrorCode.BadFile;
            } else {
                hashData = jsObj.getString("hash");
            }
            // Removed before hashing again because the stored hash was computed over the object
            // without it.
            jsObj.remove("hash");
            err = IsIntegrityVerified(jsObj, hashData);
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Invalid Store file, integrity verification failed in readAllFields, deleting store file");
                closeStore();

                deleteStore();
                return StoreFileErrorCode.FailedIntegrity;
            }

            fieldsObj.put(jsObj);

            err = closeStore();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in writeField");
                return err;
            }

            err = StoreFileErrorCode.Success;
        } catch (JSONException e) {
            Log.d(TAG, "Invalid Store file in readAllFields, deleting store file error = " + e.getMessage());
            closeStore();
            deleteStore();
            err = StoreFileErrorCode.FailedRead;
        } catch (Exception e) {
            Log.d(TAG, "Failed to read all field in readAllFields from Store file error = " + e.getMessage());
            closeStore();
            err = StoreFileErrorCode.FailedRead;
        }
        return err; 
    }

    /**
     * Reuses a writer that is already open; otherwise it first closes any open reader.
     */
    private StoreFileErrorCode openStoreForWrite()
    {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        try {
            if (mFileWriter != null) {
                return err;
            }
            err = closeStore();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in openStoreForWrite");
                return err;
            }

            // FileOutputStream without the append flag truncates an existing file, so callers must
            // write the complete object after opening.
            mFileWriter = new FileOutputStream(mFilePath + File.separator + mFileName);
            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            Log.d(TAG, "Failed to open file " + mFileName + " error = " + e.getMessage());
            err = StoreFileErrorCode.FailedOpen;
        }

        return err;
    }

    private StoreFileErrorCode openStoreForRead() {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        try {
            if (mFileReader != null) {
                return err;
            }

            err = closeStore();
            if (err != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in openStoreForWrite");
                return err;
            }

            // A missing file, for example one just deleted as bad, throws here and is reported as
            // FailedOpen, which the callers pass on.
            mFileReader = new FileInputStream(mFilePath + File.separator + mFileName);
            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            Log.d(TAG, "Failed to open file " + mFileName + " error = " + e.getMessage());
            err = StoreFileErrorCode.FailedOpen;
        }

        return err;
    }

    /**
     * Closes whichever streams are open and nulls them, so the open helpers create new ones; with
     * nothing open it simply returns Success.
     */
    private StoreFileErrorCode closeStore() {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        try {
            if (mFileWriter != null) {
                mFileWriter.close();
                mFileWriter = null;
            }
            if (mFileReader != null) {
                mFileReader.close();
                mFileReader = null;
            }
            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            Log.d(TAG, "Failed to close file " + mFileName + " error = " + e.getMessage());
            err = StoreFileErrorCode.FailedClose;
        }

        return err;
    }

    /**
     * Hashes the object's current text again and requires an exact string match with the stored
     * hash; an exception while hashing is also reported as FailedIntegrity.
     */
    private StoreFileErrorCode IsIntegrityVerified(JSONObject storeData, String hashData) {
        StoreFileErrorCode err = StoreFileErrorCode.Success;

        try {
            String newHashData = GenerateIntegrityHash(storeData.toString());

            if (newHashData.equals(hashData) == false) {
                Log.d(TAG,"Invalid hash data, hash validation failed");
                return StoreFileErrorCode.FailedIntegrity;
            }

            err = StoreFileErrorCode.Success;
        } catch (Exception e) {
            Log.d(TAG, "Integrity Verification failed error = " + e.getMessage());
            err = StoreFileErrorCode.FailedIntegrity;
        }

        return err;
    }

    /**
     * File.length returns 0 for a missing file, and readAllFields casts the long to int to size
     * its buffer.
     */
    private long GetStoreFileLength() {
        File file = new File(mFilePath + File.separator + mFileName);
        return file.length();
    }

    /**
     * Delegates to AESCryptoUtils.sha256Hash on the JSON text, so the hash depends on the key
     * order and formatting of that text.
     */
    private String GenerateIntegrityHash(String dataInt) throws Exception {
        String hashData = "";

        hashData = AESCryptoUtils.sha256Hash(dataInt.toString());

        return hashData;
    }
}
