package com.elverel.domain.site;

import com.elverel.domain.site.exceptions.RedirectToOtherPodException;

/**
 * A site on another pod is reported by throwing RedirectToOtherPodException, not through a return
 * value. In the three-argument overload shouldRedirect is a boxed Boolean, so null is a possible
 * input.
 */
public interface IPodAwarenessService {

    /**
     * Validate that the site namespace being accessed is on the current pod.
     *
     * @param urlNamespace - The namespace of the site being accessed
     * @param shouldRedirect - Used in pod to pod request so the request is not bounced between pods.
     * @param userLuid - Used when shouldRedirect is true to determine if the redirect is coming from within the site or a standalone user.
     * @throws RedirectToOtherPodException - thrown when the request is accessing a site on a different pod.
     */
    void validateOnCorrectPod(String urlNamespace, Boolean shouldRedirect, String userLuid) throws RedirectToOtherPodException;

    /**
     * @param urlNamespace - The namespace of the site being accessed
     * @throws RedirectToOtherPodException - thrown when the request is accessing a site on a different pod.
     */
    void validateOnCorrectPod(String urlNamespace) throws RedirectToOtherPodException;

    /**
     * Validate  that the request is coming from site's alias and not from the global alias
     *
     * @param urlNamespace - The namespace of the site being accessed
     */
    void validateAccessedThroughCanonicalName(String urlNamespace);
}
