/*
 * Exposes two HTTP endpoints under /cache that act on the injected SubTypeCache. A PUT clears the
 * cache and then calls init on it. A DELETE only clears it.
 */
package com.valmeno.utilsspring.utils.services.controllers;

import com.valmeno.utilsspring.annotations.MatrixTransactional;
import com.valmeno.utilsspring.utils.common.caches.SubTypeCache;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/cache")
@CrossOrigin(origins = "*")
@MatrixTransactional
public class CacheController {
    final SubTypeCache subTypeCache;

    public CacheController(SubTypeCache subTypeCache) {
        this.subTypeCache = subTypeCache;
    }

    @PutMapping(path = "/reload/subTypeCache")
    public void reloadSubTypeCache(){
        // Clearing runs before init, so the reload starts from an emptied cache instead of
        // stopping at the cleared state that the DELETE endpoint leaves.
        subTypeCache.clearCache();
        subTypeCache.init();
    }

    @DeleteMapping(path = "/clear/subTypeCache")
    public void cleanSubTypeCache(){
        subTypeCache.clearCache();
    }
}
