package com.mivorio.dev804224.app927803;

import android.content.res.AssetFileDescriptor;

import java.io.InputStream;

/**
 * ID3 tags of an asset stored uncompressed. Input: its AssetFileDescriptor (from openFd), which
 * the task reads between getStartOffset() and getLength() and then closes.
 */
public class AssetMetadataTask extends MetadataTask {
    public AssetMetadataTask(MetadataTaskCallback c) {
        super(c);
    }

    @Override
    Object load(Object input) throws Exception {
        AssetFileDescriptor afd = (AssetFileDescriptor) input;
        try {
            InputStream in = afd.createInputStream();
            try {
                return MP3Info.read(in);
            } finally {
                in.close();
            }
        } finally {
            afd.close();
        }
    }
}
