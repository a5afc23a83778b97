parcelable android.graphics.Bitmap;
parcelable android.graphics.Point;
parcelable android.net.Uri;
parcelable android.os.ParcelFileDescriptor;
