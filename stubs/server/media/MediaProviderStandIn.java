// A stand-in for the device's media provider (MediaStore, authority "media"), which the host lacks.
// When an app targeting an API below 30 hands the camera a file:// EXTRA_OUTPUT, Android asks this
// provider to scan the file and gives the camera the content:// uri it answers; the camera then
// writes the photo into the file behind that uri. Whoever runs it registers it for
// MediaStore.AUTHORITY.
package media;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Keeps the scanned files; each one's uri is content://media/external/file/N, N counting from 1. */
public class MediaProviderStandIn extends StandInProvider {
	private final List<File> files = new ArrayList<>();

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			// Rescanning a path gives a new uri; the real provider reuses one.
			files.add(new File(arg));
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size()));
		}
		return out;
	}

	/** The scanned file behind one of this provider's uris. */
	public File file(Uri uri) {
		return files.get((int) ContentUris.parseId(uri) - 1);
	}
}
