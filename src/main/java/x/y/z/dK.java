package x.y.z;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import app.bridge.ActionModeBase;
import app.bridge.ActionModeCallback;
import app.bridge.ActionModeCallbackHolder;
import app.bridge.MenuCallback;
import app.bridge.ToolbarActionModeHost;

import java.lang.ref.WeakReference;

public final class dK extends ActionModeBase implements MenuCallback {
   public WeakReference customViewRef;
   public final ToolbarActionModeHost host;
   public final Context appContext;
   public ActionModeCallbackHolder callback;
   public final Sr menu;

   public dK(ToolbarActionModeHost host, Context appContext, ActionModeCallbackHolder callback) {
      this.host = host;
      this.appContext = appContext;
      this.callback = callback;
      Sr menu = new Sr(appContext);
      menu.l = 1;
      this.menu = menu;
      this.menu.e = this;
   }

   @Override
   public final void finish() {
      ToolbarActionModeHost host = this.host;
      if (host.actionMode != this) {
         return;
      }

      // while destruction is deferred, the host keeps this mode and its callback for later
      if (host.deferDestroy) {
         host.deferredActionMode = this;
         host.deferredCallback = this.callback;
      } else {
         this.callback.onDestroyActionMode(this);
      }

      // With the callback gone, onMenuModeChange does nothing and onMenuItemSelected returns false
      // for this mode.
      this.callback = null;
      host.animateToMode(false);
      ActionBarContextView contextView = host.contextView;
      if (contextView.u == null) {
         contextView.e();
      }

      host.overlayLayout.setHideOnContentScrollEnabled(host.hideOnContentScroll);
      host.actionMode = null;
   }

   @Override
   public final View getCustomView() {
      WeakReference customViewRef = this.customViewRef;
      return customViewRef != null ? (View)customViewRef.get() : null;
   }

   @Override
   public final Sr getMenu() {
      return this.menu;
   }

   @Override
   public final MenuInflater getMenuInflater() {
      return new vE(this.appContext);
   }

   @Override
   public final CharSequence getSubtitle() {
      return this.host.contextView.getSubtitle();
   }

   @Override
   public final void onMenuModeChange(Sr menu) {
      if (this.callback != null) {
         this.invalidate();
         m1 presenter = this.host.contextView.n;
         if (presenter != null) {
            presenter.n();
         }
      }

   }

   @Override
   public final CharSequence getTitle() {
      return this.host.contextView.getTitle();
   }

   @Override
   public final void invalidate() {
      ToolbarActionModeHost host = this.host;
      if (host.actionMode != this) {
         return;
      }

      Sr menu = this.menu;
      menu.y();

      // The finally block guarantees menu.x() follows menu.y() even when onPrepareActionMode
      // throws.
      try {
         this.callback.onPrepareActionMode(this, menu);
      } finally {
         menu.x();
      }

   }

   @Override
   public final boolean isTitleOptional() {
      return this.host.contextView.C;
   }

   @Override
   public final boolean onMenuItemSelected(Sr menu, MenuItem item) {
      ActionModeCallbackHolder callback = this.callback;
      return callback != null ? ((ActionModeCallback)callback.delegate).onActionItemClicked(this, item) : false;
   }

   @Override
   public final void setCustomView(View view) {
      this.host.contextView.setCustomView(view);
      // The view is held weakly, so getCustomView returns null once the view has been collected.
      this.customViewRef = new WeakReference(view);
   }

   @Override
   public final void setSubtitle(int resId) {
      this.setSubtitle(this.host.context.getResources().getString(resId));
   }

   @Override
   public final void setSubtitle(CharSequence subtitle) {
      this.host.contextView.setSubtitle(subtitle);
   }

   @Override
   public final void setTitle(int resId) {
      this.setTitle(this.host.context.getResources().getString(resId));
   }

   @Override
   public final void setTitle(CharSequence title) {
      this.host.contextView.setTitle(title);
   }

   @Override
   public final void setTitleOptional(boolean titleOptional) {
      // The hint is kept locally too, but isTitleOptional reads the context view's flag, not this
      // field.
      this.titleOptionalHint = titleOptional;
      this.host.contextView.setTitleOptional(titleOptional);
   }
}
