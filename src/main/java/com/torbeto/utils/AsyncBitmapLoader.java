package com.torbeto.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * This class allows to load images asynchronously so you can populate a ListView smoothly while scrolling.
 * Create a BitmapDecoder and a Drawable (subclass of BitmapDrawable with the pointer to the BitmapDecoder),
 * set the Drawable on the ImageView, start the BitmapDecoder, wait for its completion and replace the drawable.
 */
public class AsyncBitmapLoader {

  /**
   * Interface implemented by classes willing to load images asynchronously
   */
  public interface AsyncBitmapLoaderUser {
    /**
     * @param position
     *          the position of the ListView item
     * @return a Bitmap to be rendered in the ListView
     */
    public Bitmap doLoad(int position);
  }

  /**
   * Create a background thread to load the images.
   *
   * @param user
   *          the object to performs the actual image loading
   * @param imageView
   *          the imageView that needs and image
   * @param position
   *          the position of the ListView item
   */
  public static void loadBitmap(AsyncBitmapLoaderUser user, ImageView imageView, int position) {
    // Scenario 1: the view has no pending decoder, so a new one is started. Scenario 2: a decoder
    // for the same position is already running, so it is left alone. Scenario 3: the view was
    // reused for another position, so the old decoder is cancelled and a new one is started.
    boolean cancelPotentialWork = true; // scenario 1
    BitmapDecoder bitmapDecoder = getBitmapDecoder(imageView);
    if (bitmapDecoder != null) {
      if (bitmapDecoder.position == position) {
        cancelPotentialWork = false; // scenario 2
      } else
        bitmapDecoder.cancel(true); // scenario 3
    }

    if (cancelPotentialWork) {
      bitmapDecoder = new BitmapDecoder(user, imageView, position);
      // The placeholder drawable carries the decoder. A later loadBitmap call or onPostExecute can
      // then tell which task currently owns this view.
      DecoderDrawable decoderDrawable = new DecoderDrawable(imageView.getResources(), null, bitmapDecoder);
      imageView.setImageDrawable(decoderDrawable);
      bitmapDecoder.execute();
    }
  }

  /**
   * The background thread to load the images. The doInBackground method runs in a separate thread.
   */
  private static class BitmapDecoder extends AsyncTask<Void, Void, Bitmap> {
    private AsyncBitmapLoaderUser user;
    /**
     * A weak reference, so a pending load does not keep a discarded ImageView from being
     * collected.
     */
    private WeakReference<ImageView> imageViewRef;
    private int position;

    /**
     * @param user
     *          the user of this class
     * @param imageView
     *          the imageView that needs and image
     * @param position
     *          the position of the item in the ListView
     */
    BitmapDecoder(AsyncBitmapLoaderUser user, ImageView imageView, int position) {
      this.user = user;
      imageViewRef = new WeakReference<ImageView>(imageView);
      this.position = position;
    }

    /**
     * Runs in a separate thread, allowing the UI to draw.
     */
    @Override
    protected Bitmap doInBackground(Void... arg0) {
      // this runs in a separate thread, so the UI can be drawn
      return user.doLoad(position);
    }

    /**
     * Runs in the UI thread.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // A cancelled task recycles its bitmap and nulls it, so the check below never sets it on the
      // view.
      if (isCancelled()) {
        // release the bitmap and its memory
        if (bitmap != null) {
          bitmap.recycle();
          bitmap = null;
        }
      }

      if (imageViewRef != null && bitmap != null) {
        ImageView imageView = imageViewRef.get();
        // The view may have been rebound to another position meanwhile. Only the task whose
        // drawable is still on the view may set the bitmap.
        BitmapDecoder bitmapDecoder = getBitmapDecoder(imageView);
        // The ImageView still exist and the task is the same one associated with it, so set the bitmap.
        if (imageView != null && bitmapDecoder == this) {
          imageView.setImageBitmap(bitmap);
        }
      }
    }
  }

  /**
   * The drawable to display while the image is loading.
   */
  static private class DecoderDrawable extends BitmapDrawable {
    private WeakReference<BitmapDecoder> bitmapDecoderRef;

    public DecoderDrawable(Resources res, Bitmap bitmap, BitmapDecoder bitmapDecoder) {
      super(res, bitmap);
      bitmapDecoderRef = new WeakReference<BitmapDecoder>(bitmapDecoder);
    }

    public BitmapDecoder getBitmapDecoder() {
      return bitmapDecoderRef.get();
    }
  }

  /**
   * @param imageView
   *          the ImageView to check
   * @return the BitmapDecoder associated with the specified ImageView, or null if it doesn't exist
   */
  static private BitmapDecoder getBitmapDecoder(ImageView imageView) {
    // Returns null for a null view, a null drawable, any drawable other than a DecoderDrawable
    // (such as the loaded bitmap), or a decoder already collected.
    BitmapDecoder result = null;
    if (imageView != null) {
      Drawable drawable = imageView.getDrawable();
      if (drawable != null) {
        if (drawable instanceof DecoderDrawable) {
          DecoderDrawable customDrawable = (DecoderDrawable) drawable;
          result = customDrawable.getBitmapDecoder();
        }
      }
    }
    return result;
  }

}
