// Stand-in for the DCloud HTML5+ runtime, which no registry serves: the base class of a feature.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
