/*
 * Stand-in for the cache library's transaction map: the members the cache record implements.
 */
package com.tangosol.util;

/**
 * A map whose changes are grouped in a transaction.
 */
public interface TransactionMap
        extends ConcurrentMap
    {
    public ConcurrentMap getBaseMap();

    public int getTransactionIsolation();

    public void setTransactionIsolation(int nIsolation);

    public int getConcurrency();

    public void setConcurrency(int nConcurrency);

    public boolean isValuesImmutable();

    public void setValuesImmutable(boolean fImmutable);

    public int getTransactionTimeout();

    public void setTransactionTimeout(int cSeconds);

    public Validator getValidator();

    public void setValidator(Validator validator);

    public void begin();

    public void prepare();

    public void commit();

    public void rollback();

    /**
     * Checks the changes of a transaction; only named here.
     */
    public interface Validator
        {
        }
    }
