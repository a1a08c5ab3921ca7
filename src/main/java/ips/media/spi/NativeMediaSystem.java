/*
 * A host takes the first provider from ServiceLoader and calls initialize() before anything else.
 * The system then describes itself by title, vendor and versions, and exposes dynamic properties
 * by descriptor and by name. It creates decoding players and lists video capture sources, with
 * supports methods telling whether each feature is offered.
 */
package ips.media.spi;

import ips.media.MediaDecodingPlayer;
import ips.media.NativeMediaSystemException;

import ipsk.beans.dyn.DynProperty;
import ipsk.beans.dyn.DynPropertyDescriptor;
import ipsk.text.Version;
import ipsk.util.LocalizableMessage;

import java.util.List;

/**
 * Media system service that a host finds with java.util.ServiceLoader.
 */
public interface NativeMediaSystem {
	public void initialize() throws NativeMediaSystemException;
	public LocalizableMessage getTitle();
	public LocalizableMessage getDescription();
	public String getVendor();
	public Version getSpecificationVersion();
	public Version getImplementationVersion();
	public List<DynPropertyDescriptor> getDynamicPropertyDescriptors();
	public void setDynamicProperty(DynProperty dynProperty);
	public DynProperty getDynamicProperty(String name);
	public boolean supportsMediaDecodingPlayer();
	public MediaDecodingPlayer createMediaDecodingPlayer();
	public boolean supportsVideoCapture();
	public List<VideoCaptureSourceInfo> getVideoCaptureSourceInfos();
}
