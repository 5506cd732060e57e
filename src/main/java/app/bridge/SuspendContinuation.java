/*
 * Continuation for a suspending call on SuspendOwner: it keeps the resume result, a label and
 * fields for a saved emitter and flag, and when resumed it re-enters owner.execute with itself so
 * the call continues from its stored state.
 */
package app.bridge;

import app.bridge.Na;

public final class SuspendContinuation extends Na {
   public Emitter savedEmitter;
   public boolean savedFlag;
   public Object result;
   public int label;
   public final SuspendOwner owner;

   public SuspendContinuation(SuspendOwner owner, Na completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // marks the call as a resumption
      this.label |= Integer.MIN_VALUE;
      return this.owner.execute(null, this);
   }
}
