package com.DrabeRex.FIDownloader;

// Chooses descriptors in DescriptorsRegistry.GetDescriptorsData
public interface DescriptorsFunction {
	boolean Check(DescriptorData data);
}
