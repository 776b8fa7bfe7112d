package examples;

import com.tangosol.coherence.transaction.internal.ra.cci.OptimisticNamedCacheProxy;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.MappedRecord;

/**
 * Connects through the resource adapter as a standalone client, writes the key=value pairs of its
 * arguments to the cache named by the first one in a transaction and commits, writes one more pair
 * and rolls it back, and prints what the cache holds.
 */
public class CacheTransactionExample
    {
    public static void main(String[] asArg)
            throws Exception
        {
        ConnectionFactory factory    = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory();
        Connection        connection = factory.getConnection();
        MappedRecord      request    = factory.getRecordFactory().createMappedRecord("request");
        request.put("CacheName", asArg[0]);

        OptimisticNamedCacheProxy cache = (OptimisticNamedCacheProxy)
                connection.createInteraction().execute(null, request);

        cache.begin();
        for (int i = 1; i < asArg.length; i++)
            {
            String[] asPair = asArg[i].split("=", 2);
            cache.put(asPair[0], asPair[1]);
            }
        cache.commit();

        cache.begin();
        cache.put("rolled-back", "never seen");
        cache.rollback();

        System.out.println("Cache " + asArg[0] + " holds:");
        for (Object oKey : cache.keySet())
            {
            System.out.println("  " + oKey + " = " + cache.get(oKey));
            }
        connection.close();
        }
    }
