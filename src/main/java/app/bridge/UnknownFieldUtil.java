/*
 * Reads fields a message did not recognise from a CodedReader into a cH field set, one tagged
 * field at a time, and creates that set on the message when needed. mergeField dispatches on the
 * wire type and recurses for groups up to a nesting limit.
 */
package app.bridge;

import java.io.IOException;

import app.bridge.cH;

public final class UnknownFieldUtil {
   /**
    * A message that still holds the shared default cH.f gets its own new set with capacity 8
    * first, so additions here never go into the shared default.
    */
   public static cH unknownFieldsOf(Object message) {
      ContextProvider provider = (ContextProvider)message;
      cH unknownFields = provider.unknownFields;
      if (unknownFields == cH.f) {
         unknownFields = new cH(0, new int[8], new Object[8], true);
         provider.unknownFields = unknownFields;
      }

      return unknownFields;
   }

   /**
    * Returns false only on an end-group tag, which tells the caller's loop that the group is over;
    * true means the field was stored. Each entry is keyed by its rebuilt tag, the field number
    * shifted left by 3 with the wire type OR'ed in, so field 2 as a varint is stored under 16.
    */
   public static boolean mergeField(int depth, Object fields, CodedReader reader) throws IOException {
      int tag = reader.tag;
      int fieldNumber = tag >>> 3;
      // wire type sits in the low three bits of the tag
      int wireType = tag & 7;
      CodedInput input = (CodedInput)reader.input;
      if (wireType != 0) {
         if (wireType != 1) {
            if (wireType != 2) {
               if (wireType != 3) {
                  if (wireType != 4) {
                     if (wireType != 5) {
                        // Wire types 6 and 7 are undefined and abort the parse.
                        throw ProtocolException.invalidWireType();
                     }

                     reader.requireWireType(5);
                     int fixed32 = input.readFixed32();
                     ((cH)fields).c(5 | fieldNumber << 3, fixed32);
                     return true;
                  }

                  // end of the enclosing group
                  return false;
               }

               // Wire type 3 opens a group whose fields are read into a nested set until the
               // matching end tag; for field 5 that end tag is 5<<3|4 = 44.
               cH group = new cH(0, new int[8], new Object[8], true);
               int startTag = fieldNumber << 3;
               int endTag = startTag | 4;
               int nextDepth = depth + 1;
               // Nesting of 100 levels or more throws, which bounds the recursion on deeply nested
               // groups.
               if (nextDepth >= 100) {
                  throw new ProtocolException("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
               }

               // Loops until readFieldNumber returns Integer.MAX_VALUE or a nested mergeField
               // returns false on an end-group tag; the tag left in the reader must then be this
               // group's end tag.
               while(reader.readFieldNumber() != Integer.MAX_VALUE && mergeField(nextDepth, group, reader)) {
               }

               if (endTag != reader.tag) {
                  throw new ProtocolException("Protocol message end-group tag did not match expected tag.");
               }

               if (group.e) {
                  group.e = false;
               }

               ((cH)fields).c(startTag | 3, group);
               return true;
            }

            ByteChunk bytes = reader.readBytes();
            ((cH)fields).c(fieldNumber << 3 | 2, bytes);
            return true;
         }

         reader.requireWireType(1);
         long fixed64 = input.readFixed64();
         ((cH)fields).c(fieldNumber << 3 | 1, fixed64);
         return true;
      }

      reader.requireWireType(0);
      long varint = input.readVarint64();
      ((cH)fields).c(fieldNumber << 3, varint);
      return true;
   }
}
