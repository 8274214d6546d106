package com.telmetra.hrv4training.utilities.dropbox;

import android.content.Context;

import com.a.b.s;
import com.a.b.t;

public class PicassoHolder {

    private static t picasso;

    /**
     * Each call replaces the previously built instance.
     */
    public static void initPicasso(Context context, com.dropbox.core.e.a_2 client) {
        picasso = new t.a_2(context)
                .a(new s(context))
                .a(new DropboxRequestHandler(client))//lets picasso read images from dropbox
                .a();
    }
}
