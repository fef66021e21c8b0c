package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerLookup;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerNonReplicating;
import com.ibm.uclab.csrepl.asm.AsmConnectorCaching;
import com.ibm.uclab.csrepl.asm.AsmConnectorHttp;
import com.ibm.uclab.csrepl.asm.AsmConnectorMerging;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.blobstore.pruner.PruneResult;
import com.ibm.uclab.csrepl.blobstore.pruner.PrunerImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerLookup;
import com.ibm.uclab.csrepl.bm.BlobManagerNonReplicating;
import com.ibm.uclab.csrepl.bm.BmConnectorHttp;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceImpl;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.LegacyStageDirLookup;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.lifecycle.LifecycleThreadFactory;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreFS;
import com.ibm.uclab.csrepl.relay.rest.RelayArtifactsResource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.ws.rs.core.Application;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.log4j.Logger;

/**
 * Starts the codestation server in a servlet container (see web.xml). As the context listener it
 * builds the stores, managers and service from system properties, sets the lookups the resources
 * read, and stops them with the context; as the JAX-RS application it names the resources. With
 * an upstream URL the server is a replica of that instance, or with relay set a relay that keeps
 * nothing itself.
 */
public class CodestationApplication extends Application implements ServletContextListener {
    private static final Logger log = Logger.getLogger(CodestationApplication.class);

    /**
     * Property names are the full class name plus a suffix, for example
     * com.ibm.uclab.csrepl.rest.CodestationApplication.dataDir.
     */
    private static final String PREFIX = CodestationApplication.class.getCanonicalName();
    /**
     * Directory of the pointer store, the blob store and the staging area; a relay needs none.
     */
    private static final String DATA_DIR_KEY = PREFIX + ".dataDir";
    /**
     * Base URL of the instance to follow, e.g. http://127.0.0.1:8080; its resources are under
     * /codestation/v1.
     */
    private static final String UPSTREAM_URL_KEY = PREFIX + ".upstreamUrl";
    /**
     * Read with Boolean.getBoolean, so only the value "true", in any case, turns relay mode on.
     */
    private static final String RELAY_KEY = PREFIX + ".relay";
    /**
     * Bytes of blobs a replica keeps; pruned every pruneInterval milliseconds (default a minute).
     */
    private static final String CACHE_SIZE_KEY = PREFIX + ".cacheSize";
    /**
     * Read with Long.getLong, so a missing or non-numeric value falls back to the default.
     */
    private static final String PRUNE_INTERVAL_KEY = PREFIX + ".pruneInterval";
    /**
     * 60 * 1000 = 60000 milliseconds.
     */
    private static final long PRUNE_INTERVAL_DEFAULT = 60 * 1000;

    /**
     * A replica remembers this many artifact set lookups from its upstream, found ones for 10
     * seconds and missing ones for 1.
     */
    private static final int MAPPING_CACHE_SIZE = 1000;
    private static final long MAPPING_CACHE_TTL_FOUND = 10 * 1000;
    private static final long MAPPING_CACHE_TTL_MISSING = 1000;

    private CodestationService cs;
    private ScheduledExecutorService pruner;

    /**
     * A relay serves only the artifacts; RelayArtifactsResource shares ArtifactsResource's path.
     */
    @Override
    public Set<Class<?>> getClasses() {
        // UUIDParamReader is listed so the UUID path parameters of the other resources can be
        // read.
        if (Boolean.getBoolean(RELAY_KEY)) {
            return Collections.<Class<?>>singleton(RelayArtifactsResource.class);
        }
        return new HashSet<Class<?>>(Arrays.<Class<?>>asList(
                ArtifactsResource.class, AsmResource.class, BmResource.class, UUIDParamReader.class));
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        String upstream = System.getProperty(UPSTREAM_URL_KEY);
        boolean relay = Boolean.getBoolean(RELAY_KEY);
        // Fails at startup, so a relay never starts without a peer.
        if (upstream == null && relay) {
            throw new IllegalStateException("A relay needs " + UPSTREAM_URL_KEY);
        }
        // A new random id on every start, so a restarted server presents a different id.
        UUID id = UUID.randomUUID();
        HttpClientWrapper client = null;
        String peer = null;
        if (upstream != null) {
            // The connectors of both managers share the client, whose pool would otherwise allow
            // only two connections to the upstream.
            PoolingClientConnectionManager pool = new PoolingClientConnectionManager();
            pool.setDefaultMaxPerRoute(pool.getMaxTotal());
            client = new HttpClientWrapper(new DefaultHttpClient(pool));
            peer = upstream.replaceAll("/+$", "") + "/codestation/v1";
        }

        BlobStoreImpl store = null;
        BlobManagerImpl bm;
        ArtifactSetManagerImpl asm;
        File stageDir = null;
        Long cacheSize = null;
        if (relay) {
            // A relay has no store, stage directory or cache size, so it never starts a pruner.
            bm = new BlobManagerNonReplicating(id, new BmConnectorHttp(client, peer));
            asm = new ArtifactSetManagerNonReplicating(id, bm,
                    new AsmConnectorMerging(new AsmConnectorHttp(client, peer)));
        }
        else {
            String dataDir = System.getProperty(DATA_DIR_KEY);
            if (dataDir == null) {
                throw new IllegalStateException("No data directory: set " + DATA_DIR_KEY);
            }
            // One data directory holds three subdirectories: blobs, ptr and stage.
            store = new BlobStoreImpl(new File(dataDir, "blobs"));
            bm = new BlobManagerImpl(id, store);
            asm = new ArtifactSetManagerImpl(id, new PtrStoreFS(new File(dataDir, "ptr"), null), bm);
            stageDir = new File(dataDir, "stage");
            // Only a replica gets connectors and a cache size; a primary keeps every blob and
            // never prunes.
            if (upstream != null) {
                bm.setConnector(new BmConnectorHttp(client, peer));
                asm.setConnector(new AsmConnectorCaching(MAPPING_CACHE_SIZE, MAPPING_CACHE_TTL_FOUND,
                        MAPPING_CACHE_TTL_MISSING, new AsmConnectorMerging(new AsmConnectorHttp(client, peer))));
                // If this property is missing or not a number, the result is null and even a
                // replica does not prune.
                cacheSize = Long.getLong(CACHE_SIZE_KEY);
            }
        }

        // The service is started before the lookups are set, so resources that read the lookups
        // see a running service.
        cs = new CodestationServiceImpl(asm, bm, stageDir);
        cs.start();
        if (cacheSize != null) {
            // One thread, so prune runs never overlap.
            pruner = Executors.newSingleThreadScheduledExecutor(new LifecycleThreadFactory("BlobStore-pruner"));
            long interval = Long.getLong(PRUNE_INTERVAL_KEY, PRUNE_INTERVAL_DEFAULT);
            // The first run comes one interval after start. Each later delay counts from the end
            // of the previous run. The store is not null here, because a cache size is only set
            // outside relay mode.
            pruner.scheduleWithFixedDelay(prune(store, cacheSize), interval, interval, TimeUnit.MILLISECONDS);
        }
        // In relay mode the stage directory is null.
        LegacyStageDirLookup.set(stageDir);
        BlobManagerLookup.set(bm);
        ArtifactSetManagerLookup.set(asm);
        CodestationServiceLookup.set(cs);
        log.info(String.format("Codestation started: %s, upstream=%s",
                relay ? "relay" : upstream != null ? "replica" : "primary", upstream));
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        if (pruner != null) {
            // shutdownNow interrupts a running prune rather than waiting for it, and this happens
            // before the service stops.
            pruner.shutdownNow();
        }
        cs.stop();
    }

    private static Runnable prune(final BlobStoreImpl store, final long maxSize) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // A new pruner object is built on every run.
                    PruneResult r = new PrunerImpl(maxSize).prune(store);
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Pruned %d blobs, %d bytes", r.getBlobsPruned(),
                                r.getBytesPruned()));
                    }
                }
                catch (Exception e) {
                    // Caught so that one failed run does not end the schedule.
                    log.error("Pruning failed", e);
                }
            }
        };
    }
}
