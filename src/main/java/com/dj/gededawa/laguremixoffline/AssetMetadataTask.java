/*
 * Runs through MetadataTask in the background, pointing a MediaMetadataRetriever at the byte range
 * of one asset descriptor and returning whatever read produces.
 */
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
        final AssetFileDescriptor afd = descriptors[0];
        try {
            return read(new Source() {
                @Override
                public void set(MediaMetadataRetriever retriever) {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            });
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
