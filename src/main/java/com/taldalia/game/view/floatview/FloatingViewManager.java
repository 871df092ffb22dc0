/*
 * Keeps one process-wide manager that adds a single EnFloatingView to a host FrameLayout and later
 * removes it. Callers must set contentView first, for example from findContentView, because show
 * only attaches the view when a container is present. show creates the view at most once and
 * anchors it to the bottom-start corner. hide calls a() on the view and then posts the detach to
 * the main thread, where the reference is cleared so a later show can build a new view.
 */
package com.taldalia.game.view.floatview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.taldalia.game.LeLanSDK;
import com.taldalia.game.utils.DensityUtil;
import com.taldalia.game.utils.SystemUtils;

public class FloatingViewManager {
   private static volatile FloatingViewManager instance = null;
   public FrameLayout contentView;
   public EnFloatingView floatingView;

   private FloatingViewManager() {
   }

   /**
    * Returns the activity's android.R.id.content container. It returns null for a null activity,
    * or when the lookup or the FrameLayout cast throws.
    */
   public static FrameLayout findContentView(Activity activity) {
      if (activity == null) {
         return null;
      } else {
         try {
            FrameLayout content = (FrameLayout)activity.getWindow().getDecorView().findViewById(android.R.id.content);
            return content;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   /**
    * Double-checked locking. The volatile field keeps other threads from seeing a partly built
    * instance.
    */
   public static FloatingViewManager getInstance() {
      if (instance == null) {
         synchronized (FloatingViewManager.class) {
            if (instance == null) {
               instance = new FloatingViewManager();
            }
         }
      }

      return instance;
   }

   /**
    * Detaching must run on the UI thread, so the work is posted there. Until the task runs,
    * floatingView stays set, and a show call in that gap returns early without creating a view.
    */
   private FloatingViewManager removeFloatingView() {
      (new Handler(Looper.getMainLooper())).post(new Runnable() {
         @Override
         public final void run() {
            if (FloatingViewManager.this.floatingView == null) {
               return;
            }

            if (ViewCompat.isAttachedToWindow(FloatingViewManager.this.floatingView) && FloatingViewManager.this.contentView != null) {
               FloatingViewManager.this.contentView.removeView(FloatingViewManager.this.floatingView);
            }

            FloatingViewManager.this.floatingView = null;
         }
      });
      return this;
   }

   public final void show(Context context) {
      synchronized (this) {
         // A second show while a view exists does nothing, even if that view was never attached.
         if (this.floatingView != null) {
            return;
         }

         this.floatingView = new EnFloatingView(context.getApplicationContext());
         FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
         layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
         // The left margin is -20dp, so part of the view sits past the screen edge (-60 px at
         // density 3). The bottom margin is half the screen height (1080 px on a 2160 px screen).
         layoutParams.setMargins(-DensityUtil.dip2px(LeLanSDK.getInstance().getContext(), 20.0F), layoutParams.topMargin, layoutParams.rightMargin, SystemUtils.getInstance().getScreenHeight(LeLanSDK.getInstance().getContext()) / 2);
         EnFloatingView floatingView = this.floatingView;
         floatingView.setLayoutParams(layoutParams);
         FrameLayout contentView = this.contentView;
         if (contentView != null) {
            contentView.addView(floatingView);
            floatingView.bringToFront();
         }
      }
   }

   public final FloatingViewManager hide() {
      EnFloatingView floatingView = this.floatingView;
      if (floatingView != null) {
         floatingView.a();
         this.removeFloatingView();
      }

      return this;
   }
}
