package examples;

import com.oracle.common.net.exabus.Depot;
import com.oracle.common.net.exabus.MessageBus;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.FederatedCacheInterceptor;
import com.tangosol.internal.federation.service.FederatedCacheMetadata;
import com.tangosol.internal.federation.service.bus.EndPointManager;
import com.tangosol.net.Cluster;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.events.partition.TransactionEvent;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Commits the key=value pairs of its arguments to a federated cache through the federation
 * interceptor and prints the journal records written for the remote participant.
 */
public class FederationExample
    {
    public static void main(String[] asArg)
        {
        Federation federation = new Federation(new Participant(LOCAL, 0),
                new Participant(REMOTE, 1, new InetSocketAddress(InetAddress.getLoopbackAddress(), 7574)));

        FederatedCacheComponent service = new FederatedCacheComponent(SERVICE, federation);
        FederatedCacheControl   control = service.getFederatedCacheControl();

        control.addFederatedCache(CACHE).addParticipantMetadata(federation, REMOTE,
                new FederatedCacheMetadata.ParticipantMetadata(CACHE, Set.of(LOCAL), Set.of()));

        BackingMapManagerContext ctx = new BackingMapManagerContext(PARTITIONS, CACHE,
                control.getJournalCacheName(), control.getEnvelopeCacheName(), control.getAckCacheName());

        commit(service, ctx, asArg);
        printJournal(control, ctx);
        connect(control);
        }

    /**
     * Resolve and connect the remote participant through an end point manager: first through its
     * configured address, where no name service answers yet; then, after a disconnect, through the
     * name service its cluster binds at that address.
     */
    static void connect(FederatedCacheControl control)
        {
        Depot           depot = new Depot();
        EndPointManager epm   = new EndPointManager(control,
                new MessageBus(depot.resolveEndPoint("tmb://127.0.0.1:7573")), depot);
        new MessageBus(depot.resolveEndPoint("tmb://127.0.0.1:7574"));
        System.out.println("Through the configured address: " + epm.ensureEndPoint(REMOTE));

        new MessageBus(depot.resolveEndPoint("tmb://127.0.0.1:7575"));
        new Cluster(REMOTE).bindNameService(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7574))
                .bind(SERVICE, "tmb://127.0.0.1:7575");
        epm.markEndPointDisconnected(REMOTE);
        System.out.println("Through the name service: " + epm.ensureEndPoint(REMOTE));
        }

    /**
     * Commit the key=value pairs (a key alone deletes) as one transaction through the interceptor.
     */
    static void commit(FederatedCacheComponent service, BackingMapManagerContext ctx, String[] asPair)
        {
        Set<BinaryEntry> setEntries = new LinkedHashSet<>();
        for (String sPair : asPair)
            {
            String[]    asPart = sPair.split("=", 2);
            BinaryEntry entry  = ctx.getBackingMapContext(CACHE)
                    .getBackingMapEntry(ctx.getKeyToInternalConverter().convert(asPart[0]));
            entry.setValue(asPart.length > 1 ? asPart[1] : null);
            setEntries.add(entry);
            }

        new TransactionEvent(TransactionEvent.Type.COMMITTING, setEntries,
                new FederatedCacheInterceptor(service)).nextInterceptor();
        }

    /**
     * Print each journal record: its key, destinations and changes.
     */
    static void printJournal(FederatedCacheControl control, BackingMapManagerContext ctx)
        {
        for (Map.Entry<Binary, Binary> entry
                : ctx.getBackingMapContext(control.getJournalCacheName()).getBackingMap().entrySet())
            {
            StringBuilder sb = new StringBuilder();
            for (JournalRecordEntry jrEntry : ((JournalRecord) read(ctx, entry.getValue())).getEntries())
                {
                sb.append(' ').append(read(ctx, jrEntry.getBinaryKey())).append('=')
                  .append(read(ctx, jrEntry.getBinaryValue()));
                }
            System.out.println(read(ctx, entry.getKey()) + " to "
                    + control.getDestinationsForJRKey(entry.getKey()) + ":" + sb);
            }
        }

    /**
     * Return the object a binary holds.
     */
    static Object read(BackingMapManagerContext ctx, Binary bin)
        {
        return ctx.getValueFromInternalConverter().convert(bin);
        }

    // ----- constants ------------------------------------------------------

    /**
     * The local participant name.
     */
    static final String LOCAL = "local";

    /**
     * The remote participant name.
     */
    static final String REMOTE = "remote";

    /**
     * The federated service name.
     */
    static final String SERVICE = "FederatedCache";

    /**
     * The federated cache name.
     */
    static final String CACHE = "orders";

    /**
     * The partition count.
     */
    static final int PARTITIONS = 3;
    }
