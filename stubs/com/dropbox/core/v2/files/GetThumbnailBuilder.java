// Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.GetThumbnailBuilder: scales an image
// kept in the stand-in account's local folder (see DbxClientV2) down to fit the size asked for.
package com.dropbox.core.v2.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class GetThumbnailBuilder {

    private final DbxUserFilesRequests files;
    private final String path;
    private ThumbnailFormat format = ThumbnailFormat.JPEG;
    private ThumbnailSize size;

    GetThumbnailBuilder(DbxUserFilesRequests files, String path) {
        this.files = files;
        this.path = path;
    }

    public GetThumbnailBuilder withFormat(ThumbnailFormat format) {
        this.format = format;
        return this;
    }

    public GetThumbnailBuilder withSize(ThumbnailSize size) {
        this.size = size;
        return this;
    }

    public DbxDownloader<FileMetadata> start() throws DbxException {
        File file = files.file(path);
        if (!file.isFile()) {
            throw new DbxException("path/not_found/");
        }
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        if (image == null) {
            throw new DbxException("unsupported_image");
        }
        Bitmap thumbnail = image;
        // With no size set, this stub returns the whole image re-encoded, unlike the Dropbox
        // service, which defaults to a 64 by 64 thumbnail.
        if (size != null) {
            // Keeps the aspect ratio and never enlarges.
            float scale = Math.min(1f, Math.min((float) size.width / image.getWidth(),
                    (float) size.height / image.getHeight()));
            thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                    Math.max(1, Math.round(image.getHeight() * scale)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new DbxDownloader<FileMetadata>(new FileMetadata(path, file.length()),
                new ByteArrayInputStream(out.toByteArray()));
    }
}
