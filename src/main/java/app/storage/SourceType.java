/*
 * Where an attachment lives; AlmanacDatabase stores it by constant name.
 */
package app.storage;

public enum SourceType
{
    LOCAL,
    SERVER
}
