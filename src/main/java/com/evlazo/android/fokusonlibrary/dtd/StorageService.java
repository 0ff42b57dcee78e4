/*
 * Reports free and total space in bytes for the app's internal files directory and for primary
 * external storage, each computed as a StatFs block count times the block size. The free-space
 * methods subtract a fixed reserve and return 0 when the result is not positive, while the
 * total-space methods report the raw size. The external methods first check that storage is
 * mounted and return -1 when it is not, so callers can tell an unavailable volume (-1) from one
 * with no usable space (0).
 */
package com.evlazo.android.fokusonlibrary.dtd;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class StorageService {

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, held back from both free-space figures.
     */
    public static final long MEMORY_BUFFER = 50 * 1024 * 1024;

    private final static String TAG = "StorageService";

    /**
     * Calculate free internal Memory
     */
    public long getAvailableInternalMemorySize(Context context) {
        File path = context.getFilesDir();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        // Counts blocks usable by the app, which can be fewer than the volume's free blocks.
        long availableBlocks = stat.getAvailableBlocksLong();
        long availableMem = (availableBlocks * blockSize);
        // For example, 100,000 blocks of 4096 bytes give 409,600,000 bytes, minus 52,428,800,
        // which leaves 357,171,200; 10,000 blocks give 40,960,000, below the reserve, so 0 is
        // returned.
        long reducedAvailableInternalMem = availableMem - MEMORY_BUFFER;
        // The test is strictly greater, so free space exactly equal to the reserve also returns 0.
        if(reducedAvailableInternalMem > 0) {
            Log.d(TAG, "DTD: actual availableMem: " + availableMem + ", reducedAvailableInternalMem: " + reducedAvailableInternalMem);
            return reducedAvailableInternalMem;
        }
        else{
            return 0;
        }
    }

    /**
     * Calculate total space in device internal storage (bytes)
     */
    public long getTotalInternalMemorySize(Context context) {
        File path = context.getFilesDir();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        // No reserve is subtracted from the total.
        return (totalBlocks * blockSize);
    }

    public boolean externalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Calculate free space in device SDcard (bytes)
     */
    public long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            long availableMem = (availableBlocks * blockSize);
            long reducedAvailableExternalMem = availableMem - MEMORY_BUFFER;
            if(reducedAvailableExternalMem > 0) {
                Log.e(TAG, "DTD: actual availableMem: " + availableMem + ", reducedAvailableExternalMem: " + reducedAvailableExternalMem);
                return reducedAvailableExternalMem;
            }
            else{
                return 0;
            }
        } else {
            // -1 means the storage is not mounted, distinct from 0, which means no space beyond
            // the reserve.
            return -1;
        }
    }

    /**
     * Calculate total space on device SDcard (bytes)
     */
    public long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return (totalBlocks * blockSize);
        } else {
            // -1 here also means not mounted, matching getAvailableExternalMemorySize.
            return -1;
        }
    }

}
