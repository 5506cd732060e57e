/*
 * Joins Readable and Writable into one type and adds no members of its own.
 */
package app.bridge;

public interface DuplexChannel extends Readable, Writable
{
}
