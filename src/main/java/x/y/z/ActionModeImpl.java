/*
 * Runs a contextual action mode on a toolbar host. The mode owns a menu whose changes and item
 * clicks come back through MenuCallback. It forwards the title, subtitle and custom view to the
 * host's context view, and hands prepare, click and destroy events to the callback holder. finish
 * and invalidate act only while the host's current mode is this one, and finish clears the
 * callback so that later menu events are ignored.
 */
package x.y.z;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuPresenter;

import app.bridge.ActionModeBase;
import app.bridge.ActionModeCallback;
import app.bridge.ActionModeCallbackHolder;
import app.bridge.MenuCallback;
import app.bridge.ToolbarActionModeHost;

import java.lang.ref.WeakReference;

public final class ActionModeImpl extends ActionModeBase implements MenuCallback {
   /**
    * Null until setCustomView runs, and getCustomView returns null in that case.
    */
   public WeakReference customViewRef;
   public final ToolbarActionModeHost host;
   public final Context appContext;
   public ActionModeCallbackHolder callback;
   public final MenuBuilder menu;

   public ActionModeImpl(ToolbarActionModeHost host, Context appContext, ActionModeCallbackHolder callback) {
      this.host = host;
      this.appContext = appContext;
      this.callback = callback;
      // The menu is built on appContext, the same context getMenuInflater inflates with, and is
      // created once per mode.
      MenuBuilder menu = new MenuBuilder(appContext);
      menu.l = 1;
      this.menu = menu;
      this.menu.e = this;
   }

   @Override
   public final void finish() {
      ToolbarActionModeHost host = this.host;
      // Only the host's current mode may finish. Because actionMode is cleared at the end, a
      // second finish returns here instead of calling onDestroyActionMode again.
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
         contextView.killMode();
      }

      // Hands the host's hideOnContentScroll value back to the overlay layout as the mode ends.
      host.overlayLayout.setHideOnContentScrollEnabled(host.hideOnContentScroll);
      // Clearing this makes later invalidate and finish calls on this mode return early.
      host.actionMode = null;
   }

   @Override
   public final View getCustomView() {
      WeakReference customViewRef = this.customViewRef;
      return customViewRef != null ? (View)customViewRef.get() : null;
   }

   @Override
   public final MenuBuilder getMenu() {
      return this.menu;
   }

   @Override
   public final MenuInflater getMenuInflater() {
      return new SupportMenuInflater(this.appContext);
   }

   @Override
   public final CharSequence getSubtitle() {
      return this.host.contextView.getSubtitle();
   }

   @Override
   public final void onMenuModeChange(MenuBuilder menu) {
      if (this.callback != null) {
         this.invalidate();
         // Once the menu has been prepared again, the context view's presenter, if there is one,
         // opens its overflow menu.
         ActionMenuPresenter presenter = this.host.contextView.n;
         if (presenter != null) {
            presenter.showOverflowMenu();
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
      // A mode that is no longer current does not prepare its menu, which also keeps a finished
      // mode from reaching its null callback.
      if (host.actionMode != this) {
         return;
      }

      MenuBuilder menu = this.menu;
      // Item-change dispatch is paused while the callback edits the menu, so the changes are
      // delivered together when dispatch resumes.
      menu.stopDispatchingItemsChanged();

      // The finally block guarantees startDispatchingItemsChanged follows stopDispatchingItemsChanged
      // even when onPrepareActionMode throws.
      try {
         this.callback.onPrepareActionMode(this, menu);
      } finally {
         menu.startDispatchingItemsChanged();
      }

   }

   @Override
   public final boolean isTitleOptional() {
      return this.host.contextView.C;
   }

   @Override
   public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
      ActionModeCallbackHolder callback = this.callback;
      // The click goes to the holder's delegate, cast to ActionModeCallback.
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
      // The string is resolved with host.context, not appContext, and is then set through the
      // CharSequence overload.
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
