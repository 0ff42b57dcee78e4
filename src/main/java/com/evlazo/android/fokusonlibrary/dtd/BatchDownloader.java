package com.evlazo.android.fokusonlibrary.dtd;

import com.evlazo.android.fokusonlibrary.model.Download;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

/**
 * Downloads a batch of files one by one using the {@link Downloader} instance passed in the
 * constructor, reporting the overall progress.
 */
public class BatchDownloader {

    /**
     * Items are downloaded one after another in list order. An IOException from any item stops the
     * batch, and the remaining items are skipped.
     */
    private final Downloader downloader;

    /**
     * Constructor.
     * @param downloader the downloader to execute.
     */
    public BatchDownloader(Downloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Downloads a list of {@link Downloader.Item}, reporting back the percentage completed to the
     * {@code percentageProgress} consumer
     *  @param items   the list of items to download. The list can be pre-sorted to your liking.
     * @param percentageProgress a consumer taking the progress in percentage.
     */
    public void download(List<Downloader.Item> items, Consumer<Download> percentageProgress) throws IOException {

        // The total is the number of items, not bytes. With 4 items, an accumulated progress of 2
        // is reported as 50. An empty list never calls the consumer, so the division by zero is
        // never reached.
        final ProgressiveConsumer consumer = new ProgressiveConsumer(Long.valueOf(items.size()), percentageProgress);
        for (Downloader.Item item : items) {
            downloader.download(item, consumer);
        }
    }

    /**
     * Internal class to consolidate the progress downloading multiple files.
     */
    private static class ProgressiveConsumer implements Consumer<Download> {

        private long downloadedSoFar = 0;
        private final Long totalSize;
        private final Consumer<Download> percentageProgress;

        ProgressiveConsumer(Long totalSize, Consumer<Download> percentageProgress) {
            this.totalSize = totalSize;
            this.percentageProgress = percentageProgress;
        }

        @Override
        public void accept(Download download) {

            // Progress accumulates over every callback for every item. The same Download object is
            // then overwritten with the overall percentage before it is forwarded.
            downloadedSoFar += download.getDownloadProgress();
            double percentage = ((double) downloadedSoFar / totalSize) * 100.0;
            download.setDownloadProgress((int) percentage);
            percentageProgress.accept(download);
        }
    }
}
