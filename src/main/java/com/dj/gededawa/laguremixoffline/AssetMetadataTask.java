package com.dj.gededawa.laguremixoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track from its file descriptor.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
