package com.garvatix.ifx.wcf;

/**
 * Base of the Cache_1 request headers. It holds no elements of its own; subclasses such as
 * PassThroughCacheRequest add theirs after super.getPropertyCount().
 */
public class CacheRequest extends NoData
{
	public CacheRequest()
	{
	}

	public CacheRequest(Object soap, ExtendedSoapSerializationEnvelope envelope)
	{
		super(soap, envelope);
	}
}
