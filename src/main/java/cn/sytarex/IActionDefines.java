/*
 * Declares an interface with no methods or constants.
 */
package cn.sytarex;

public interface IActionDefines {
}
