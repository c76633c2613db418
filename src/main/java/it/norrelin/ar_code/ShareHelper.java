/*
 * Builds a send intent that carries optional text and an optional stream URI, then shows it in the
 * system app chooser under the given title.
 */
package it.norrelin.ar_code;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareHelper {

    public static void shareThis(Context ctx,String title, String text, Uri imageUri){
        Intent sharingIntent = getShareIntent(text,imageUri);
        ctx.startActivity(Intent.createChooser(sharingIntent, title));
    }

    public static Intent getShareIntent(String text, Uri imageUri){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        if(imageUri!=null)
            sharingIntent.setType("*/*");
        else
            sharingIntent.setType("text/plain");

        if(text!=null)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

        if(imageUri!=null)
            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

        return sharingIntent;
    }

}
