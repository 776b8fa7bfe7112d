package com.tangosol.internal.federation.service.bus;

import com.oracle.common.net.TcpSocketProvider;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.coherence.config.builder.SocketProviderBuilder;
import com.tangosol.internal.net.service.extend.remote.DefaultRemoteServiceDependencies;
import com.tangosol.internal.net.service.peer.initiator.DefaultTcpInitiatorDependencies;
import com.tangosol.net.Cluster;
import com.tangosol.net.NameService;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;

/**
 * Helper class for working with NameService.
 *
 */
public class NameServiceHelper
    {
    /**
     * Construct the remote NameService instance for the remote cluster with
     * given address providers.
     *
     * @param cluster        cluster to start service for
     * @param sClusterRemote remote cluster name
     * @param bldr           the builder of the {@link SocketAddressProvider}
     *                       to use
     */
    public static NameService getRemoteNameService(Cluster cluster, String sClusterRemote, ParameterizedBuilder<SocketAddressProvider> bldr)
        {
        // Without a local name the service-name setter is skipped and the component keeps its own
        // name.
        return getRemoteNameService(cluster, null, sClusterRemote, bldr);
        }

    /**
     * Construct the remote NameService instance for the remote cluster with
     * given address providers.
     *
     * @param cluster        cluster to start service for
     * @param sServiceLocal  local proxy service name for stats
     * @param sClusterRemote remote cluster name
     * @param bldr           the builder of the {@link SocketAddressProvider}
     *                       to use
     */
    public static NameService getRemoteNameService(Cluster cluster, String sServiceLocal, String sClusterRemote, ParameterizedBuilder<SocketAddressProvider> bldr)
        {
        DefaultTcpInitiatorDependencies initDepends = new DefaultTcpInitiatorDependencies();
        // The remote name service is reached at the addresses this builder produces. The socket
        // provider set next is fixed whatever the caller's configuration.
        initDepends.setRemoteSocketAddressProviderBuilder(bldr);

        // always use the plain multiplexed TCP socket provider
        initDepends.setSocketProviderBuilder(new SocketProviderBuilder(TcpSocketProvider.MULTIPLEXED));

        DefaultRemoteServiceDependencies depends = new DefaultRemoteServiceDependencies();

        // EndPointManager passes the participant name here as the remote cluster name.
        depends.setRemoteClusterName    (sClusterRemote);
        depends.setRemoteServiceName    ("NameService");
        depends.setInitiatorDependencies(initDepends);

        try
            {
            // the RemoteNameService component is created and configured reflectively
            NameService nsRemote = (NameService) ClassHelper.newInstance(Class.forName("com.tangosol.coherence.component.net.extend.remoteService.RemoteNameService"), null);

            // The setters are invoked by name and must all run before start below.
            ClassHelper.invoke(nsRemote, "setOperationalContext", new Object[]{cluster});
            if (sServiceLocal != null)
                {
                // For example, "Fed" and "B" give the name "Fed:RemoteNameService[B]".
                ClassHelper.invoke(nsRemote, "setServiceName",
                    new Object[]{sServiceLocal + ':' + "RemoteNameService" + '[' + sClusterRemote + ']'});
                }
            ClassHelper.invoke(nsRemote, "setDependencies", new Object[]{depends});

            // The service is returned already started; the caller owns it and must shut it down,
            // as EndPointManager does in a finally block.
            nsRemote.start();
            return nsRemote;
            }
        catch (Exception e)
            {
            // Class loading, reflection and start failures all surface as runtime exceptions.
            throw Base.ensureRuntimeException(e);
            }
        }
    }
