// Stand-in for Flutter's method call: the method's name and its arguments.
package io.flutter.plugin.common

/**
 * No argument(key) lookup.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
