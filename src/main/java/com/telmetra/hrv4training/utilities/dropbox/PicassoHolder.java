package com.telmetra.hrv4training.utilities.dropbox;

import android.content.Context;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class PicassoHolder {

    private static Picasso picasso;

    /**
     * Each call replaces the previously built instance.
     */
    public static void initPicasso(Context context, com.dropbox.core.v2.DbxClientV2 client) {
        picasso = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(context))
                .addRequestHandler(new DropboxRequestHandler(client))//lets picasso read images from dropbox
                .build();
    }
}
