package polis.app.callrecorder.pro.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/** Loads a caller's photo from the Contacts provider, or null when there is none or no provider answers. */
public class ContactPhotoLoader {
    private final Context context;

    public ContactPhotoLoader(Context context) {
        this.context = context;
    }

    public Bitmap loadPhoto(String number) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
            InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact);
            return photo == null ? null : BitmapFactory.decodeStream(photo);
        }
    }
}
