package com.telmetra.hrv4training.utilities.dropbox;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.IOException;

public class DropboxRequestHandler extends RequestHandler {
    private final com.dropbox.core.v2.DbxClientV2 client;

    public DropboxRequestHandler(com.dropbox.core.v2.DbxClientV2 client) {
        this.client = client;
    }

    @Override
    public boolean canHandleRequest(Request request) {
        return "dropbox".equals(request.uri.getScheme()) && "dropbox".equals(request.uri.getHost());
    }

    @Override
    public RequestHandler.Result load(Request request, int i) throws IOException {
        try {
            // Asks for a JPEG thumbnail at W1024H768 size and gives Picasso the download stream,
            // tagged as a network load.
            DbxDownloader<FileMetadata> download = client.files().getThumbnailBuilder(request.uri.getPath()).withFormat(ThumbnailFormat.JPEG).withSize(ThumbnailSize.W1024H768).start();
            return new RequestHandler.Result(download.getInputStream(), Picasso.LoadedFrom.NETWORK);

        } catch (DbxException e) {
            // Dropbox API errors are wrapped in IOException, the only checked exception load may
            // throw, so Picasso reports them as a failed load.
            throw new IOException(e);
        }
    }
}
