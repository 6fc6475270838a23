package com.elverel.domain.site.service;

import com.elverel.domain.site.IPodAwarenessService;

import org.springframework.stereotype.Service;

/**
 * This server is a single pod that holds every site, so a request is always on the right pod and
 * never redirected.
 */
@Service
public class PodAwarenessService implements IPodAwarenessService {
    @Override
    public void validateOnCorrectPod(String urlNamespace, Boolean shouldRedirect, String userLuid) {
    }

    @Override
    public void validateOnCorrectPod(String urlNamespace) {
    }

    @Override
    public void validateAccessedThroughCanonicalName(String urlNamespace) {
        throw new UnsupportedOperationException();
    }
}
