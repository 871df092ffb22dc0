/*
 * Handles dismissal of the popup menu. It calls b() on the owning floating view and then passes
 * that view to the static onMenuDismissed, in that order.
 */
package com.taldalia.game.view.floatview;

import android.widget.PopupWindow;

final class FloatingMagnetView$1 implements PopupWindow.OnDismissListener {
   final FloatingMagnetView magnetView;

   FloatingMagnetView$1(FloatingMagnetView view) {
      this.magnetView = view;
   }

   @Override
   public final void onDismiss() {
      this.magnetView.b();
      FloatingMagnetView.onMenuDismissed(this.magnetView);
   }
}
