/*
 * Contract with two no-argument calls, maxFragment and minFragment, that implementers define.
 */
package cn.sytarex.connect;

public interface IScaleFragment {
    void maxFragment();
    void minFragment();
}
