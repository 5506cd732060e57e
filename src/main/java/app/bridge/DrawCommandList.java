/*
 * Composite draw command that replays its stored child commands in list order, passing each one
 * the stored matrix instead of the transform it receives, while state, size and canvas are
 * forwarded as given.
 */
package app.bridge;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.Iterator;

public final class DrawCommandList extends DrawCommand {
   /**
    * Elements are cast to DrawCommand when drawn, so any other element type throws
    * ClassCastException during draw.
    */
   public final ArrayList commands;
   public final Matrix matrix;

   public DrawCommandList(ArrayList commands, Matrix matrix) {
      this.commands = commands;
      this.matrix = matrix;
   }

   @Override
   public final void draw(Matrix transform, DrawState state, int size, Canvas canvas) {
      Iterator iterator = this.commands.iterator();

      // every command is drawn with this list's own matrix
      while(iterator.hasNext()) {
         ((DrawCommand)iterator.next()).draw(this.matrix, state, size, canvas);
      }

   }
}
