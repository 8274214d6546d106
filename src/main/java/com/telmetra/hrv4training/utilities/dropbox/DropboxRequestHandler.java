package com.telmetra.hrv4training.utilities.dropbox;

import com.a.b.t;
import com.a.b.w;
import com.a.b.y;
import com.dropbox.core.e.b.e_2;
import com.dropbox.core.e.b.u;
import com.dropbox.core.e.b.v;
import com.dropbox.core.f_2;
import com.dropbox.core.g;

import java.io.IOException;

public class DropboxRequestHandler extends y {
    private final com.dropbox.core.e.a_2 client;

    public DropboxRequestHandler(com.dropbox.core.e.a_2 client) {
        this.client = client;
    }

    @Override
    public boolean a(w request) {
        // Both scheme and host must be "dropbox" for this handler to take the request.
        return "dropbox".equals(request.d.getScheme()) && "dropbox".equals(request.d.getHost());
    }

    @Override
    public y.a_2 a(w request, int i) throws IOException {
        try {
            // The URI path is the file path; the image comes back as a JPEG thumbnail at 1024x768.
            f_2<e_2> download = client.a().a(request.d.getPath()).a(u.JPEG).a(v.W1024H768).b();
            return new y.a_2(download.a(), t.d_2.NETWORK);

        } catch (g e) {
            // Library errors are wrapped so the image loader sees an ordinary I/O failure.
            throw new IOException(e);
        }
    }
}
