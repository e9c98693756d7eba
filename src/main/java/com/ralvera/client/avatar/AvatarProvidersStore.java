/*
 * Hands out one AvatarProvider for each pair of entity type and size. Each provider is remembered
 * only through a weak reference, so a provider that nobody else holds can be garbage-collected and
 * is rebuilt on the next request. Every lookup runs while holding the providerMap lock, which
 * guards the plain HashMap.
 */
package com.ralvera.client.avatar;

import com.google.common.collect.Maps;
import com.ralvera.client.WiperClientContext;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class AvatarProvidersStore {
	/**
	 * Entries are never removed. A collected provider leaves a cleared reference, and the next
	 * request replaces it.
	 */
	private final Map<Pair<UAvatarEntityType,UAvatarSize>, WeakReference<AvatarProvider>> providerMap = Maps.newHashMap();
	private final WiperClientContext context;
	
	
	public AvatarProvidersStore(WiperClientContext context) {
		this.context = context;
	}
	
	/**
	 * Returns the provider for the pair if it is still reachable; otherwise it builds one and
	 * stores a weak reference to it. A caller must hold the result to keep it cached.
	 */
	public AvatarProvider getAvatarProvider(UAvatarEntityType avatarType, UAvatarSize size) {
		synchronized (providerMap) {
			Pair<UAvatarEntityType, UAvatarSize> key = ImmutablePair.of(avatarType, size);
			AvatarProvider provider = get(key);
			if (null != provider) {
				return provider;
			} else {
				provider = createProvider(key);
				add(key, provider);
				return provider;
			}
		}
	}
	
	/**
	 * For an unknown key, this stores a weak reference to a newly built provider before reading
	 * it. The result is null whenever the referent has already been collected.
	 */
	private AvatarProvider get(Pair<UAvatarEntityType, UAvatarSize> key) {
		WeakReference<AvatarProvider> avatarProviderWeakReference = providerMap.get(key);
		if (null == avatarProviderWeakReference) {
			avatarProviderWeakReference = add(key, createProvider(key));
		}
		return avatarProviderWeakReference.get();
	}
	
	private WeakReference<AvatarProvider> add(
			Pair<UAvatarEntityType, UAvatarSize> key, AvatarProvider provider) {
		WeakReference<AvatarProvider> reference = new WeakReference<AvatarProvider>(provider);
		providerMap.put(key, reference);
		return reference;
	}

	private AvatarProvider createProvider(
			Pair<UAvatarEntityType, UAvatarSize> key) {
		return new AvatarProvider(context, key.getLeft(), key.getRight());
	}
}
