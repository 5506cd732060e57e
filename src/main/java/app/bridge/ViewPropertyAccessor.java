/*
 * A View property accessor whose behaviour is chosen by kind: kind 0 and any kind other than 0 to
 * 2 handle Boolean values, while kinds 1 and 2 handle CharSequence values, read and written
 * through mI or ViewCompatApi28. shouldUpdate reports whether the new value differs from the old
 * one for that kind, so a caller can skip writes that change nothing.
 */
package app.bridge;

import android.text.TextUtils;
import android.view.View;

import app.bridge.mI;

public final class ViewPropertyAccessor extends ViewProperty {
   public final int kind;

   /**
    * kind has to match valueType (Boolean for kind 0 and other kinds, CharSequence for 1 and 2),
    * or the casts in setValue throw ClassCastException.
    */
   public ViewPropertyAccessor(int key, Class valueType, int changeType, int minSdk, int kind) {
      super(0);
      this.kind = kind;
      this.key = key;
      this.valueType = valueType;
      this.changeType = changeType;
      this.minSdk = minSdk;
   }

   @Override
   public final Object getValue(View view) {
      switch(this.kind) {
      case 0:
         return mI.d(view);
      case 1:
         return mI.b(view);
      case 2:
         return ViewCompatApi28.getCharSequence(view);
      default:
         return mI.c(view);
      }
   }

   @Override
   public final void setValue(View view, Object value) {
      switch(this.kind) {
      case 0:
         mI.j(view, (Boolean)value);
         return;
      case 1:
         mI.h(view, (CharSequence)value);
         return;
      case 2:
         ViewCompatApi28.setCharSequence(view, (CharSequence)value);
         return;
      default:
         mI.g(view, (Boolean)value);
      }
   }

   @Override
   public final boolean shouldUpdate(Object oldValue, Object newValue) {
      switch(this.kind) {
      case 0: {
         Boolean first = (Boolean)oldValue;
         Boolean second = (Boolean)newValue;
         // null counts as false
         return ((first != null && first.booleanValue()) == (second != null && second.booleanValue())) ^ true;
      }
      case 1:
         // TextUtils.equals treats two nulls as equal and compares the characters, so equal text
         // held in different CharSequence types means no update.
         return TextUtils.equals((CharSequence)oldValue, (CharSequence)newValue) ^ true;
      case 2:
         return TextUtils.equals((CharSequence)oldValue, (CharSequence)newValue) ^ true;
      default: {
         Boolean first = (Boolean)oldValue;
         Boolean second = (Boolean)newValue;
         return ((first != null && first.booleanValue()) == (second != null && second.booleanValue())) ^ true;
      }
      }
   }
}
