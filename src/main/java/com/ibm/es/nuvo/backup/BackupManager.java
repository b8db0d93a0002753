package com.ibm.es.nuvo.backup;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for classes that return instances of backup agents and also control
 * which agents are accessible (or not accessible) through them based on some 
 * abstract criteria. The target use is to provide access to backup agents for 
 * various clients on demand.
 * 
 *
 */
public abstract class BackupManager 
{	

	/**
	 * Defines the direction of the backup transfer, which must be set when backup agents are 
	 * created by calls to this manager. In some cases, a backup agent may not be available to
	 * run in a given direction.
	 */
	public static enum TransferDirection
	{
		/**
		 * The backup transfer is data being stored to a Backup Collection from an original file
		 * collection. An implementation may decide if/how to restrict the behavior, using some
		 * abstract criteria. 
		 */
		Backup, 
		/**
		 * The backup transfer is data being restored from a Backup Collection to an original file
		 * collection or one designated for restore.
		 */
		Restore
	}
	
	/**
	 * Outcome of a backup transfer.
	 */
	public static enum TransferOutcome
	{
		Successful,
		Unsuccessful
	}
	
	public static BackupManager getInstance()
	{
		synchronized (lock)
		{
			return instance;
		}
	}
	
	public static void setInstance(BackupManager inst)
	{
		synchronized (lock)
		{
			BackupManager.instance = inst;
		}
		
		// for Backup Manager instances used for backup and restore, we allow printing 
		// progress started in the code that actually transfers files to and from
		// collections and backup collections.
		
		printDebugInfo = true;
	}
	
	/**
	 * This method is supposed to be called by all layers when they are shutting down.
	 */
	public static void shutDownBackupAndRestore()
	{
		
		// synchronize first to avoid set instance to null
		
		synchronized (lock)
		{
			// shutdown backup
			if (instance != null)
				instance.shutDownAllAgents();
		}
		
	}
	
	/**
	 * Once, we start a controlled "shutdown" during server re-start we stop creating Backup
	 * Agents. This method makes it possible to allow to create agents again.
	 */
	public static void allowNewAgents()
	{
		synchronized (lock)
		{
			if (instance != null)
			{
				synchronized (instance.agentsLock)
				{
					instance.noMoreAgents = false;
				}
			}
		}

	}
	
	/**
	 * A method for storing the Backup Configuration passed in. If the configuration does not 
	 * have any Collection name associated with it, the "default" one is used, i.e. value of 
	 * BC_DEFAULT_COLLECTION_ID.
	 * 
	 * The "collectionID" name is used as the "key" for this method. If no configuration is 
	 * stored for a collection, the default configuration is used when an agent is created.
	 *   
	 * @param configuration The configuration to add. The value of "collection" is always used, otherwise use the "default" collection.  
	 * @return The configuration previously stored under the same collection ID, or null
	 */
	public BackupConfiguration storeBackupConfiguration(BackupConfiguration configuration)
	{
		
		BackupConfiguration oldValue = null;
		
		synchronized (this.configurationLock)
		{
			String collectionID = configuration.getProperty(BackupConfiguration.BC_COLLECTION_ID); 
			
			if (StringUtils.noData(collectionID))
			{
				collectionID = BackupConfiguration.BC_DEFAULT_COLLECTION_ID;
				configuration.setProperty(BackupConfiguration.BC_COLLECTION_ID, collectionID);
			}
			
			oldValue = this.configurationTable.put(collectionID, configuration);
		}
		
		return oldValue;
	}
	
	/**
	 * This method must be called to create Backup Agents. The Backup Manager creates a Backup Agent
	 * for a particular "collection"; if a configuration hasn't been stored already for 
	 * this collection, then the default configuration is used to 
	 * create a Backup Agent. If a null is passed in, then the "default" backup configuration is used.
	 * 
	 * @param collectionID The "Collection ID" is a name of a collection to backup or restore.
	 * @param transferDirection Whether the agent will be used to backup or restore
	 * @return An agent only if there is a configuration for the given collection ID. Returns null
	 * if a Backup Agent is not avaliable for the given configuration.
	 * @throws ExtendedException If a Backup Agent could not have been created in spite of there being 
	 * a valid Backup Configuration object for use.
	 */
	public BackupAgent createBackupAgentForCollection (String collectionID, 
		TransferDirection transferDirection) 
		throws ExtendedException
	{
		BackupAgent agent = null;
		
		synchronized (this.agentsLock)
		{ 
			// get a copy of the configuration that we will use for the agent, so that the stored
			// one (which may be the shared default) keeps its collection ID
			BackupConfiguration backupConfig = getBackupConfigurationForCollection(collectionID).copy();
			String id = collectionID;
			
			if (StringUtils.noData(collectionID))
				id = BackupConfiguration.BC_DEFAULT_COLLECTION_ID;
			
			// always use the ID we found
			backupConfig.setProperty(BackupConfiguration.BC_COLLECTION_ID, id);
				
			// now ensure that we don't already have an agent for it
			ensureNoAgent(id);
			
			// now, ensure that if we are shutting down, we can't start a new agent
			ensureNewAgentAllowed(id);
			
			// let implementation create a new agent, if the configuration allows
			agent = createBackupAgent(backupConfig, 
				transferDirection);

			// stash it in a table for future shutting down etc.
			// this may seem like we're "leaking" memory concerns; we assume that we have 
			// "long lived" collections or realms here as opposed to being "highly ephemeral". 
			if ((agent != null) && (agent.getBackupAgentStatus().getExecutionState() != TaskStatus.ExecutionState.Stopped))
			{
				this.agentsTable.put(id, agent);
				this.backupTaskStatuses.put(id, agent.getBackupAgentStatus());
			}
		}		

		// now the agent
		return agent;
	}
	
	/**
	 * Retrieve a backup agent for a given collection ID
	 * @param collectionID The name of the collection associated with the Agent
	 * @return The Backup Agent (if valid) or null
	 */
	public BackupAgent getBackupAgentForCollection(String collectionID)
	{
		synchronized (this.agentsLock)
		{ 
			return this.agentsTable.get(collectionID);
		}		
	}	
	
	/**
	 * Return backup task status for given collection.
	 * @param collectionID
	 * @return null if no backup task status for given collection
	 */
	public TaskStatus getBackupStatusForCollection(String collectionID)
	{
		synchronized (this.agentsLock)
		{ 
			return this.backupTaskStatuses.get(collectionID);
		}		
	}	
	
	/**
	 * Forget an agent associated with a given collection. This method 
	 * expects that the agent has FINISHED cleaning up before it calls this method. 
	 * This is in part so that the agent can be re-created (if needed) 
	 * and not conflict with this one that is still shutting down.
	 * @param collectionID Name of the collection
	 */
	public void releaseAgentForCollection(String collectionID)
	{
		synchronized (this.agentsLock)
		{ 
			// for whatever reason, agent is gone then
			this.agentsTable.remove(collectionID);
		}		
	}
	
	/**
	 * This is the hook that implementers put things in. Default implementations create
	 * a new Backup Agent every time they are called. However, a particular implementer
	 * is welcome to include constraints such as "no more agents for a particular 
	 * directory" here. If agents are not needed for such a directory, return null without
	 * raising an exception. If at least one is needed, but can't be created, raise 
	 * an exception. That way, it's clear to the caller that something went 'seriously wrong'
	 * and so it will be easier to tell whether a null indicates that an Agent really is
	 * not needed. By never returning an agent "cached" in some class's static data, 
	 * errors can be avoided.
	 * 
	 * @param configuration The configuration that specifies how the agent should be created 
	 * @param transferDirection Whether the agent will be used to backup or restore
	 * @return null if agents of the given type aren't allowed otherwise a valid backup agent
	 * @throws ExtendedException If the Backup Agent should have been created, but an error 
	 * prevents it from being created.
	 */
	protected abstract BackupAgent createBackupAgent(
		BackupConfiguration configuration, TransferDirection transferDirection) 
	throws ExtendedException;	
	
	/**
	 * Make sure that the agent is allowed to be created.
	 */
	private void ensureNewAgentAllowed(String collectionID) 
	throws ExtendedException
	{	
		// at this point, we are inside a critical section
		if (this.noMoreAgents)
			throw new ExtendedException(new Message("X0039W.BNR", collectionID));
		
	}
	
	/**
	 * Make sure there isn't an agent already registered for this collection
	 */
	private void ensureNoAgent(String collectionID) 
	throws ExtendedException
	{
		// see if there is already an agent created.
		if (this.agentsTable.get(collectionID) != null)
			throw new ExtendedException(new Message("X0040W.BNR", collectionID));
		
	}
	
	/**
	 * Get the configuration for a particular collection ID 
	 * @param collectionID The name of the collection to match
	 * @return A valid BackupConfiguration object or null if one doesn't exist
	 */
	private BackupConfiguration getBackupConfigurationForCollection(String collectionID)
	{
		BackupConfiguration configuration = null;
				
		synchronized (this.configurationLock)
		{
			configuration = this.configurationTable.get(collectionID);
	
			// if there is no configuration for the collection, then use the default configuration
			if (configuration == null)
				configuration = this.configurationTable.get(BackupConfiguration.BC_DEFAULT_COLLECTION_ID);
		}

		return configuration;
		
	}
	
	/**
	 * Shuts down all current Backup Agents and guarantees that no new ones 
	 * can be created until allowNewAgents is called. Stopping of a Backup Agent is done 
	 * through calling its interruptBackupAgent method.
	 */
	private void shutDownAllAgents()
	{	
		synchronized (this.agentsLock)
		{
			this.noMoreAgents = true;

			// shutdown all agents
			for (Iterator<String> agForCol = this.agentsTable.keySet().iterator(); agForCol.hasNext();)
			{	
				String collectionID = agForCol.next();
				BackupAgent agent = this.agentsTable.get(collectionID);
				agForCol.remove();
				try
				{
					agent.interruptBackupAgent();
				}
				// catch Throwable, really
				catch (Throwable throwable)
				{
					Message msg = new Message("X0041W.BNR", collectionID);
					s_logger.log(Level.WARNING, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
				}
			}		
		}		
	}
	
	/////////// Private data part ///////////////
	
	// The usage is handled through setInstance and getInstance
	private static BackupManager instance = null;
	
	// static lock object for synchronized access to instance variable
	private static Object lock = new Object();
	
	// the map where configurations are stored
	private HashMap<String, BackupConfiguration> configurationTable = new HashMap<String, BackupConfiguration>();
	private Object configurationLock = new Object(); 

	// the map where agents are stored
	private HashMap<String, BackupAgent> agentsTable = new HashMap<String, BackupAgent>();
	private Object agentsLock = new Object(); 
	
	// a variable set when managers are shutting down the agents
	private boolean noMoreAgents = false;
	
	private static String s_className = BackupManager.class.getName();
	
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	private static final String copyright = 
		"Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";

	// a map of task statuses for backup tasks
	HashMap<String, TaskStatus> backupTaskStatuses = new HashMap<String, TaskStatus>();
	
	// a flag that indicates whether to print debug messages or not
	// when we actually transfer files.
	public static boolean printDebugInfo = true;
}
