/*
 * Decompresses a gzip file into another file for the single action "gzipInflate", optionally
 * deleting the compressed source afterwards. The paths and the drop flag come from the first
 * argument's object, and any other action returns INVALID_ACTION.
 */
package com.norrelin.pgplugins;

import com.phonegap.plugins.LegacyPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inflate a gzip file into another file.
 *
 */
public class GzipInflate extends LegacyPlugin {

	private static final int buffer_len = 4096;

	@Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result;

        if (action.equals("gzipInflate"))
		{
			try {
				JSONObject params = args.getJSONObject(0);
				String filepath = params.getString("filepath");
				String filepath_out = params.getString("filepath_out");
				boolean drop_input = params.getBoolean("drop_input");
				File file = new File(filepath);
				InputStream input_stream = new BufferedInputStream(new FileInputStream(file));
				GZIPInputStream data_stream = null;
				OutputStream output_stream = null;

				try {
					data_stream = new GZIPInputStream(input_stream);
					byte[] buffer = new byte[buffer_len];
					output_stream = new FileOutputStream(filepath_out);
					int bytes_read = 0;
					// The write comes before the read, so the first pass writes zero bytes and
					// each later pass writes the chunk read on the previous pass. read returns -1
					// at the end, which stops the loop.
					while ( true ) {
						output_stream.write(buffer, 0, bytes_read);
						bytes_read = data_stream.read(buffer, 0, buffer_len);
						if ( bytes_read <= 0 )
							break;
					}
					result = new PluginResult(Status.OK);
				} finally {
					// If the GZIPInputStream constructor fails, for example on a bad header,
					// data_stream is null and the raw input stream is closed instead. Closing the
					// gzip stream also closes the file beneath it.
					if ( output_stream != null )
						output_stream.close();
					(data_stream != null ? data_stream : input_stream).close();
				}
				// This is reached only when inflation and closing both succeeded, so a failed run
				// keeps the source file.
				if ( drop_input )
					file.delete();
			} catch(JSONException jsonEx) {
				System.out.println("GzipInflate: JSONException: " + jsonEx);
				result = new PluginResult(Status.JSON_EXCEPTION);
			} catch (IOException ioEx) {
				System.out.println("GzipInflate: IOException: " + ioEx);
				result = new PluginResult(Status.IO_EXCEPTION);
			}
		} else {
			System.out.println("GzipInflate: Invalid action");
			result = new PluginResult(Status.INVALID_ACTION);
		}

        return result;
    }

}
