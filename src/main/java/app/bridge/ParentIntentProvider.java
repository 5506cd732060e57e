/*
 * Declares one method returning an Intent for the parent activity.
 */
package app.bridge;

import android.content.Intent;

public interface ParentIntentProvider {
    Intent getSupportParentActivityIntent();
}
