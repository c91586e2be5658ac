package kd.fi.bcm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Common base of the project's operation plug-ins.
 */
public abstract class AbstractBcmBaseOpServicePlugin extends AbstractOperationServicePlugIn {
}
