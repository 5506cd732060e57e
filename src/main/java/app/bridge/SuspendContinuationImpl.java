/*
 * Continuation for SuspendHelper's static execute: on resume it stores the result, sets the sign
 * bit of state and calls SuspendHelper.execute with the owner, null and itself, so execution
 * continues from the state that was saved.
 */
package app.bridge;

import app.bridge.La;
import app.bridge.Na;

public final class SuspendContinuationImpl extends Na {
   public SuspendHelper savedHelper;
   public Object result;
   public int state;
   public final SuspendHelper owner;

   public SuspendContinuationImpl(SuspendHelper owner, La completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // marks the call as a resumption
      this.state |= Integer.MIN_VALUE;
      return SuspendHelper.execute(this.owner, null, this);
   }
}
