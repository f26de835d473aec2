// Stand-in for Flutter's method call, under the name the app's code uses: a is the method's name,
// b its arguments.
package yc

class j_2(@JvmField val a: String, @JvmField val b: Any?)
