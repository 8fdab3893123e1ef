/*
 * Issues GlideRequest builders in place of plain RequestBuilders, so chains that start here stay
 * typed. The as method is overridden to build a GlideRequest, and the casts in asBitmap, asGif,
 * asDrawable, load, download and asFile rely on the base manager creating its builders through as.
 * The default-option setters and clearOnStop return this manager as GlideRequests so those calls
 * chain too. setRequestOptions makes sure the stored defaults are always a GlideOptions instance.
 */
package com.zendavel.qnapauthenticator.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * The {@link com.bumptech.glide.RequestManager} that creates {@link GlideRequest}s.
 *
 * @see #asDrawable()
 * @see #asBitmap()
 * @see #asFile()
 */
@SuppressWarnings("unused")
public class GlideRequests extends RequestManager {

  /**
   * Ties this manager to a lifecycle and tree node, so requests it issues follow that lifecycle.
   */
  public GlideRequests(
          @NonNull Glide glide,
          @NonNull Lifecycle lifecycle,
          @NonNull RequestManagerTreeNode treeNode,
          @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @NonNull
  @CheckResult
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // Every typed request starts here, so each builder this manager returns has the runtime class
    // GlideRequest.
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @SuppressWarnings("CheckResult")
  @NonNull
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(
          @NonNull RequestOptions requestOptions) {
    // Merges the given options into the current defaults, whereas setDefaultRequestOptions
    // replaces them outright.
    return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
  }

  @NonNull
  @Override
  public synchronized GlideRequests setDefaultRequestOptions(
          @NonNull RequestOptions requestOptions) {
    return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
  }

  @NonNull
  @Override
  public synchronized GlideRequests clearOnStop() {
    // Makes requests from this manager be cleared, not just paused, when the lifecycle stops.
    return (GlideRequests) super.clearOnStop();
  }

  @NonNull
  @Override
  public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
    // The listener is added to those of every request this manager starts later.
    return (GlideRequests) super.addDefaultRequestListener(listener);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#asBitmap()}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#asGif()}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#asDrawable()}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#load(Bitmap)}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#load(Drawable)}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#load(String)}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#load(Uri)}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#load(File)}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#load(Integer)}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Drawable> load(
          @RawRes @DrawableRes @Nullable Integer resourceId) {
    return (GlideRequest<Drawable>) super.load(resourceId);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#load(URL)}.
   */
  @CheckResult
  @Override
  @NonNull
  @Deprecated
  public GlideRequest<Drawable> load(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#load(byte[])}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
    return (GlideRequest<Drawable>) super.load(bytes);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#load(Object)}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Object object) {
    return (GlideRequest<Drawable>) super.load(object);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#downloadOnly()}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<File> downloadOnly() {
    // Returns a File request with download-only settings, so the result is the fetched file and
    // not a decoded image.
    return (GlideRequest<File>) super.downloadOnly();
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#download(Object)}.
   *
   * @see #downloadOnly()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<File> download(@Nullable Object object) {
    return (GlideRequest<File>) super.download(object);
  }

  /**
   * Equivalent to calling {@link com.bumptech.glide.RequestManager#asFile()}.
   */
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  @Override
  protected void setRequestOptions(RequestOptions toSet) {
    // A GlideOptions value is stored as it is.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      // Any other RequestOptions is copied onto a new GlideOptions, so the stored defaults keep
      // the subclass type whichever form the caller passed.
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
