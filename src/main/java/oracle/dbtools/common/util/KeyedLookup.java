package oracle.dbtools.common.util;

/**
 * Marks a type whose values are looked up by key. It declares no members: implementations name
 * their own get and containsKey, whose erasures would otherwise clash with generic ones.
 */
public interface KeyedLookup<K, V> {
}
