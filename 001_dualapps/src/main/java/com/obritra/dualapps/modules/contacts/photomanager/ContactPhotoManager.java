/*
 * Puts a contact image into an ImageView, either a stored photo looked up by id or an image Uri,
 * and falls back to a drawn letter tile. Every request goes through load. While paused, load keeps
 * only the newest request per view in an ordered map, and resume runs those requests in order.
 * Photo bytes are read from the contacts provider on the calling thread. The tile's colour comes
 * from a hash of the identifier, or of the name when there is no identifier, taken from one of two
 * four-colour palettes chosen by theme.
 */
package com.obritra.dualapps.modules.contacts.photomanager;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sets contact photos on image views: the stored photo or Uri when there is one, else a letter
 * tile. While paused, loads wait and run on resume (latest request per view).
 */
public class ContactPhotoManager {
    private static final int[] LIGHT_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA};
    private static final int[] DARK_COLORS = {0xFF0D47A1, 0xFF1B5E20, 0xFFB71C1C, 0xFF4A148C};
    /**
     * Built from the application context, so the single instance does not hold an activity.
     */
    private static ContactPhotoManager sInstance;

    private final Context mContext;
    /**
     * Keyed by view, so a view recycled while paused runs only its latest request. Replacing a
     * key's value keeps that view's original place in the order.
     */
    private final Map<ImageView, Runnable> mPending = new LinkedHashMap<>();
    private boolean mPaused;

    private ContactPhotoManager(Context context) {
        mContext = context;
    }

    public static synchronized ContactPhotoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContactPhotoManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        // The tasks are copied and the map cleared before any run, so the loop does not iterate
        // the map itself.
        Runnable[] tasks = mPending.values().toArray(new Runnable[0]);
        mPending.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public void loadThumbnail(ImageView view, long photoId, boolean darkTheme, boolean isCircular,
            DefaultImageRequest request) {
        load(view, () -> {
            // A photo id of 0 or below means no stored photo, and the tile is drawn without a
            // query.
            Bitmap bitmap = photoId > 0 ? readPhoto(photoId) : null;
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                view.setImageDrawable(new LetterTileDrawable(request, darkTheme, isCircular));
            }
        });
    }

    public void loadDirectoryPhoto(ImageView view, Uri photoUri, boolean darkTheme,
            boolean isCircular, DefaultImageRequest request) {
        load(view, () -> {
            if (photoUri != null) {
                view.setImageURI(photoUri);
            } else {
                view.setImageDrawable(new LetterTileDrawable(request, darkTheme, isCircular));
            }
        });
    }

    private void load(ImageView view, Runnable task) {
        if (mPaused) {
            mPending.put(view, task);
        } else {
            // Removing a pending entry stops an older queued request from overwriting this image
            // on the next resume.
            mPending.remove(view);
            task.run();
        }
    }

    private Bitmap readPhoto(long photoId) {
        try (Cursor c = mContext.getContentResolver().query(
                ContentUris.withAppendedId(Data.CONTENT_URI, photoId),
                new String[]{Photo.PHOTO}, null, null, null)) {
            // A null cursor, no row, or a null blob returns null, which makes the caller draw the
            // tile.
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                byte[] bytes = c.getBlob(0);
                // decodeByteArray returns null for bytes it cannot decode, which also leads to the
                // tile.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (RuntimeException e) {
            // no photo: the letter tile is shown
        }
        return null;
    }

    /**
     * What the letter tile shows: the first letter of the name, coloured by the identifier.
     */
    public static class DefaultImageRequest {
        final String displayName;
        final String identifier;
        final boolean isCircular;

        public DefaultImageRequest(String displayName, String identifier, boolean isCircular) {
            this.displayName = displayName;
            this.identifier = identifier;
            this.isCircular = isCircular;
        }
    }

    private static class LetterTileDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String mLetter;
        private final int mColor;
        private final boolean mCircular;

        LetterTileDrawable(DefaultImageRequest request, boolean darkTheme, boolean isCircular) {
            String name = request != null ? request.displayName : null;
            // The name stands in as the colour key when there is no identifier, so the same name
            // always gets the same colour.
            String key = request != null && request.identifier != null ? request.identifier : name;
            mLetter = TextUtils.isEmpty(name) ? "#"
                    : name.substring(0, 1).toUpperCase(Locale.getDefault());
            int[] colors = darkTheme ? DARK_COLORS : LIGHT_COLORS;
            // floorMod keeps the index in range for negative hashes. For example, a hash of -7
            // with four colours gives 1, where % would give -3.
            mColor = colors[Math.floorMod(key != null ? key.hashCode() : 0, colors.length)];
            // The tile is circular if either the caller or the request asks for it.
            mCircular = isCircular || (request != null && request.isCircular);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Using the shorter side keeps the circle inside non-square bounds, and it also sets
            // the text size to half that side.
            float size = Math.min(b.width(), b.height());
            mPaint.setColor(mColor);
            if (mCircular) {
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), size / 2, mPaint);
            } else {
                canvas.drawRect(b, mPaint);
            }
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(size / 2);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // The ascent is negative and the descent positive, so subtracting half their sum from
            // the centre puts the glyph's middle on the centre line.
            float y = b.exactCenterY() - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(mLetter, b.exactCenterX(), y, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the circular form leaves the corners undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
