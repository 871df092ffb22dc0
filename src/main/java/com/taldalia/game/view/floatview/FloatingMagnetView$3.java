/*
 * Click handler for a popup menu entry. It opens the AccountCenter screen through the floating
 * view's static openAccountCenter helper, passing the "news" tag as the page to show.
 */
package com.taldalia.game.view.floatview;

import android.view.View;
import android.widget.PopupWindow;

import com.taldalia.game.ui.activity.AccountCenter;

final class FloatingMagnetView$3 implements View.OnClickListener {
   final FloatingMagnetView magnetView;
   final PopupWindow window;

   FloatingMagnetView$3(FloatingMagnetView view, PopupWindow window) {
      this.magnetView = view;
      this.window = window;
   }

   @Override
   public final void onClick(View v) {
      FloatingMagnetView.openAccountCenter(AccountCenter.class, "news");
   }
}
