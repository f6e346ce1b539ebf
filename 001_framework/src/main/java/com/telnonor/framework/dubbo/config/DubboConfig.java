/*
 * Spring configuration that turns dubbo.* properties into the Dubbo application, registry,
 * protocol, monitor, provider and consumer config beans. Spring first injects every annotated
 * field from its property, falling back to the default after the colon. Each @Bean method then
 * creates one config object and copies in only the values that were supplied. Each bean reads only
 * its own group of fields, with one exception: the provider bean also reads the application
 * partition. The provider and consumer methods also append their step-log filter to the injected
 * filter field in place.
 */
package com.telnonor.framework.dubbo.config;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.MonitorConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Every placeholder uses the "key:default" form. An empty default injects "" into String fields.
 * Spring's number conversion turns "" into null for Integer fields. This is why the builder
 * methods test Strings with isNotEmpty and Integers with != null.
 */
@Configuration
public class DubboConfig {
	/**
	 * The only application property with a non-empty default, so the application bean always gets
	 * a name even when no property is set.
	 */
	@Value("${dubbo.application.name:dubbo-app}")
	private String dubboApplicationName;
	/**
	 * Not copied into ApplicationConfig. providerConfig attaches it, unchecked, as the provider's
	 * "partition" parameter, so an unset property becomes an empty string there.
	 */
	@Value("${dubbo.application.partition:}")
	private String dubboApplicationPartition;
	@Value("${dubbo.application.logger:}")
	private String dubboApplicationLogger;
	@Value("${dubbo.application.version:}")
	private String dubboApplicationVersion;
	@Value("${dubbo.application.owner:}")
	private String dubboApplicationOwner;
	@Value("${dubbo.application.organization:}")
	private String dubboApplicationOrganization;
	@Value("${dubbo.application.architecture:}")
	private String dubboApplicationArchitecture;
	@Value("${dubbo.application.environment:}")
	private String dubboApplicationEnvironment;
	@Value("${dubbo.application.compiler:}")
	private String dubboApplicationCompiler;
	/**
	 * Unlike its neighbours this placeholder has no default, so the property must be present or
	 * the placeholder cannot be resolved when this class is initialised.
	 */
	@Value("${dubbo.registry.address}")
	private String dubboRegistryAddress;
	@Value("${dubbo.registry.username:}")
	private String dubboRegistryUsername;
	@Value("${dubbo.registry.password:}")
	private String dubboRegistryPassword;
	/**
	 * Stays null when the property is absent, and registryConfig then leaves the port untouched.
	 */
	@Value("${dubbo.registry.port:}")
	private Integer dubboRegistryPort;
	@Value("${dubbo.registry.protocol:}")
	private String dubboRegistryProtocol;
	@Value("${dubbo.registry.transporter:}")
	private String dubboRegistryTransporter;
	@Value("${dubbo.registry.server:}")
	private String dubboRegistryServer;
	@Value("${dubbo.registry.client:}")
	private String dubboRegistryClient;
	@Value("${dubbo.registry.cluster:}")
	private String dubboRegistryCluster;
	@Value("${dubbo.registry.group:}")
	private String dubboRegistryGroup;
	@Value("${dubbo.registry.version:}")
	private String dubboRegistryVersion;
	@Value("${dubbo.registry.timeout:}")
	private Integer dubboRegistryTimeout;
	@Value("${dubbo.registry.session:}")
	private Integer dubboRegistrySession;
	@Value("${dubbo.registry.file:}")
	private String dubboRegistryFile;
	/**
	 * The four registry flags default to true and are copied without a check, so RegistryConfig
	 * always receives an explicit value for them.
	 */
	@Value("${dubbo.registry.check:true}")
	private Boolean dubboRegistryCheck;
	@Value("${dubbo.registry.dynamic:true}")
	private Boolean dubboRegistryDynamic;
	@Value("${dubbo.registry.register:true}")
	private Boolean dubboRegistryRegister;
	@Value("${dubbo.registry.subscribe:true}")
	private Boolean dubboRegistrySubscribe;
	@Value("${dubbo.protocol.name:dubbo}")
	private String dubboProtocolName;
	@Value("${dubbo.protocol.host:}")
	private String dubboProtocolHost;
	/**
	 * Defaults to -1, and protocolConfig passes it through unconditionally, so the protocol port
	 * is never left unset by this class.
	 */
	@Value("${dubbo.protocol.port:-1}")
	private Integer dubboProtocolPort;
	@Value("${dubbo.protocol.contextpath:}")
	private String dubboProtocolContextpath;
	@Value("${dubbo.protocol.threadpool:}")
	private String dubboProtocolThreadpool;
	@Value("${dubbo.protocol.threads:}")
	private Integer dubboProtocolThreads;
	@Value("${dubbo.protocol.iothreads:}")
	private Integer dubboProtocolIothreads;
	@Value("${dubbo.protocol.queues:}")
	private Integer dubboProtocolQueues;
	@Value("${dubbo.protocol.accepts:}")
	private Integer dubboProtocolAccepts;
	@Value("${dubbo.protocol.codec:}")
	private String dubboProtocolCodec;
	/**
	 * Defaults to kryo and is set without a check, unlike the provider-level serialization, which
	 * is applied only when given.
	 */
	@Value("${dubbo.protocol.serialization:kryo}")
	private String dubboProtocolSerialization;
	@Value("${dubbo.protocol.optimizer:}")
	private String dubboProtocolOptimizer;
	@Value("${dubbo.protocol.charset:}")
	private String dubboProtocolCharset;
	@Value("${dubbo.protocol.payload:}")
	private Integer dubboProtocolPayload;
	@Value("${dubbo.protocol.buffer:}")
	private Integer dubboProtocolBuffer;
	@Value("${dubbo.protocol.heartbeat:}")
	private Integer dubboProtocolHeartbeat;
	@Value("${dubbo.protocol.accesslog:}")
	private String dubboProtocolAccesslog;
	@Value("${dubbo.protocol.transporter:}")
	private String dubboProtocolTransporter;
	@Value("${dubbo.protocol.exchanger:}")
	private String dubboProtocolExchanger;
	@Value("${dubbo.protocol.dispatcher:}")
	private String dubboProtocolDispatcher;
	@Value("${dubbo.protocol.networker:}")
	private String dubboProtocolNetworker;
	@Value("${dubbo.protocol.server:}")
	private String dubboProtocolServer;
	@Value("${dubbo.protocol.client:}")
	private String dubboProtocolClient;
	@Value("${dubbo.protocol.telnet:}")
	private String dubboProtocolTelnet;
	@Value("${dubbo.protocol.prompt:}")
	private String dubboProtocolPrompt;
	@Value("${dubbo.protocol.status:}")
	private String dubboProtocolStatus;
	@Value("${dubbo.protocol.register:true}")
	private Boolean dubboProtocolRegister;
	@Value("${dubbo.protocol.extension:}")
	private String dubboProtocolExtension;
	@Value("${dubbo.monitor.protocol:}")
	private String dubboMonitorProtocol;
	@Value("${dubbo.monitor.address:}")
	private String dubboMonitorAddress;
	@Value("${dubbo.monitor.username:}")
	private String dubboMonitorUsername;
	@Value("${dubbo.monitor.password:}")
	private String dubboMonitorPassword;
	@Value("${dubbo.monitor.group:}")
	private String dubboMonitorGroup;
	@Value("${dubbo.monitor.version:}")
	private String dubboMonitorVersion;
	@Value("${dubbo.provider.contextpath:}")
	private String dubboProviderContextpath;
	@Value("${dubbo.provider.threadpool:}")
	private String dubboProviderThreadpool;
	@Value("${dubbo.provider.threads:}")
	private Integer dubboProviderThreads;
	@Value("${dubbo.provider.iothreads:}")
	private Integer dubboProviderIothreads;
	@Value("${dubbo.provider.accepts:}")
	private Integer dubboProviderAccepts;
	@Value("${dubbo.provider.codec:}")
	private String dubboProviderCodec;
	@Value("${dubbo.provider.serialization:}")
	private String dubboProviderSerialization;
	@Value("${dubbo.provider.charset:}")
	private String dubboProviderCharset;
	@Value("${dubbo.provider.payload:}")
	private Integer dubboProviderPayload;
	@Value("${dubbo.provider.buffer:}")
	private Integer dubboProviderBuffer;
	@Value("${dubbo.provider.transporter:}")
	private String dubboProviderTransporter;
	@Value("${dubbo.provider.exchanger:}")
	private String dubboProviderExchanger;
	@Value("${dubbo.provider.dispatcher:}")
	private String dubboProviderDispatcher;
	@Value("${dubbo.provider.networker:}")
	private String dubboProviderNetworker;
	@Value("${dubbo.provider.server:}")
	private String dubboProviderServer;
	@Value("${dubbo.provider.client:}")
	private String dubboProviderClient;
	@Value("${dubbo.provider.telnet:}")
	private String dubboProviderTelnet;
	@Value("${dubbo.provider.prompt:}")
	private String dubboProviderPrompt;
	@Value("${dubbo.provider.status:}")
	private String dubboProviderStatus;
	@Value("${dubbo.provider.wait:}")
	private Integer dubboProviderWait;
	/**
	 * With a default of -1 this is null only when the property is explicitly set to an empty
	 * value, so providerConfig normally always sets a delay.
	 */
	@Value("${dubbo.provider.delay:-1}")
	private Integer dubboProviderDelay;
	/**
	 * Default is 1000; Dubbo reads timeouts in milliseconds. It is copied without a null check, so
	 * setting the property to an empty value would pass null through.
	 */
	@Value("${dubbo.provider.timeout:1000}")
	private Integer dubboProviderTimeout;
	@Value("${dubbo.provider.retries:}")
	private Integer dubboProviderRetries;
	@Value("${dubbo.provider.connections:}")
	private Integer dubboProviderConnections;
	@Value("${dubbo.provider.loadbalance:}")
	private String dubboProviderLoadbalance;
	@Value("${dubbo.provider.owner:}")
	private String dubboProviderOwner;
	@Value("${dubbo.provider.weight:}")
	private Integer dubboProviderWeight;
	@Value("${dubbo.provider.executes:}")
	private Integer dubboProviderExecutes;
	@Value("${dubbo.provider.actives:}")
	private Integer dubboProviderActives;
	@Value("${dubbo.provider.queues:}")
	private Integer dubboProviderQueues;
	@Value("${dubbo.provider.cluster:}")
	private String dubboProviderCluster;
	/**
	 * The default already names providerStepLog. providerConfig still appends it when an
	 * overriding list leaves it out.
	 */
	@Value("${dubbo.provider.filter:providerStepLog}")
	private String dubboProviderFilter;
	@Value("${dubbo.provider.listener:}")
	private String dubboProviderListener;
	@Value("${dubbo.provider.group:}")
	private String dubboProviderGroup;
	/**
	 * Default 1000 ms. The null check in consumerConfig matters only when the property is given as
	 * an empty value.
	 */
	@Value("${dubbo.consumer.timeout:1000}")
	private Integer dubboConsumerTimeout;
	@Value("${dubbo.consumer.retries:}")
	private Integer dubboConsumerRetries;
	@Value("${dubbo.consumer.connections:}")
	private Integer dubboConsumerConnections;
	@Value("${dubbo.consumer.actives:}")
	private Integer dubboConsumerActives;
	@Value("${dubbo.consumer.loadbalance:}")
	private String dubboConsumerLoadbalance;
	@Value("${dubbo.consumer.owner:}")
	private String dubboConsumerOwner;
	@Value("${dubbo.consumer.cluster:}")
	private String dubboConsumerCluster;
	/**
	 * Primitive boolean, unlike the Boolean flags above, so it always holds true or false and is
	 * set without a check.
	 */
	@Value("${dubbo.consumer.check:true}")
	private boolean dubboConsumerCheck;
	/**
	 * Default is consumerStepLog. Like the provider filter, this field is extended in place by
	 * consumerConfig when the entry is missing.
	 */
	@Value("${dubbo.consumer.filter:consumerStepLog}")
	private String dubboConsumerFilter;
	@Value("${dubbo.consumer.listener:}")
	private String dubboConsumerListener;
	@Value("${dubbo.consumer.group:}")
	private String dubboConsumerGroup;

	/**
	 * Only the name is always applied. Each other attribute is set only when its property is
	 * non-empty, so an unset property keeps ApplicationConfig's own default.
	 */
	@Bean
	public ApplicationConfig applicationConfig() {
		ApplicationConfig applicationConfig = new ApplicationConfig();

		applicationConfig.setName(dubboApplicationName);
		// Dubbo's StringUtils.isNotEmpty is false for null and "", but true for whitespace, so a
		// value of " " would still be copied.
		if (StringUtils.isNotEmpty(dubboApplicationLogger))
			applicationConfig.setLogger(dubboApplicationLogger);
		if (StringUtils.isNotEmpty(dubboApplicationVersion))
			applicationConfig.setVersion(dubboApplicationVersion);
		if (StringUtils.isNotEmpty(dubboApplicationOwner))
			applicationConfig.setOwner(dubboApplicationOwner);
		if (StringUtils.isNotEmpty(dubboApplicationOrganization))
			applicationConfig.setOrganization(dubboApplicationOrganization);
		if (StringUtils.isNotEmpty(dubboApplicationArchitecture))
			applicationConfig.setArchitecture(dubboApplicationArchitecture);
		if (StringUtils.isNotEmpty(dubboApplicationEnvironment))
			applicationConfig.setEnvironment(dubboApplicationEnvironment);
		if (StringUtils.isNotEmpty(dubboApplicationCompiler))
			applicationConfig.setCompiler(dubboApplicationCompiler);

		return applicationConfig;
	}

	/**
	 * The address is always set, as are the four boolean flags. Optional strings are copied when
	 * non-empty and optional integers when non-null. A fixed parameter map is attached at the end.
	 */
	@Bean
	public RegistryConfig registryConfig() {
		RegistryConfig registryConfig = new RegistryConfig();

		// Copied without checking, since the field has no default and must come from
		// configuration.
		registryConfig.setAddress(dubboRegistryAddress);
		if (StringUtils.isNotEmpty(dubboRegistryUsername))
			registryConfig.setUsername(dubboRegistryUsername);
		if (StringUtils.isNotEmpty(dubboRegistryPassword))
			registryConfig.setPassword(dubboRegistryPassword);
		if (dubboRegistryPort != null)
			registryConfig.setPort(dubboRegistryPort);
		if (StringUtils.isNotEmpty(dubboRegistryProtocol))
			registryConfig.setProtocol(dubboRegistryProtocol);
		if (StringUtils.isNotEmpty(dubboRegistryTransporter))
			registryConfig.setTransporter(dubboRegistryTransporter);
		if (StringUtils.isNotEmpty(dubboRegistryServer))
			registryConfig.setServer(dubboRegistryServer);
		if (StringUtils.isNotEmpty(dubboRegistryClient))
			registryConfig.setClient(dubboRegistryClient);
		if (StringUtils.isNotEmpty(dubboRegistryCluster))
			registryConfig.setCluster(dubboRegistryCluster);
		if (StringUtils.isNotEmpty(dubboRegistryGroup))
			registryConfig.setGroup(dubboRegistryGroup);
		if (StringUtils.isNotEmpty(dubboRegistryVersion))
			registryConfig.setVersion(dubboRegistryVersion);
		if (dubboRegistryTimeout != null)
			registryConfig.setTimeout(dubboRegistryTimeout);
		if (dubboRegistrySession != null)
			registryConfig.setSession(dubboRegistrySession);
		if (StringUtils.isNotEmpty(dubboRegistryFile))
			registryConfig.setFile(dubboRegistryFile);
		// Applied last among the attributes and unconditionally, because these Boolean fields
		// default to true instead of staying empty.
		registryConfig.setCheck(dubboRegistryCheck);
		registryConfig.setDynamic(dubboRegistryDynamic);
		registryConfig.setRegister(dubboRegistryRegister);
		registryConfig.setSubscribe(dubboRegistrySubscribe);

		// Replaces any parameter map on the registry config with a single entry: key "router",
		// value "partition". The router named here is resolved by name elsewhere, not in this
		// class.
		Map<String, String> paras = Maps.newHashMap();
		paras.put("router", "partition");
		registryConfig.setParameters(paras);

		return registryConfig;
	}

	/**
	 * The protocol name (default "dubbo") goes to the constructor. Port, serialization and
	 * register are set unconditionally. Every other attribute is set only when configured.
	 */
	@Bean
	public ProtocolConfig protocolConfig() {
		ProtocolConfig protocolConfig = new ProtocolConfig(dubboProtocolName);

		if (StringUtils.isNotEmpty(dubboProtocolHost))
			protocolConfig.setHost(dubboProtocolHost);
		// No null check: with the -1 default the field is only null if the property is given as an
		// empty value.
		protocolConfig.setPort(dubboProtocolPort);
		if (StringUtils.isNotEmpty(dubboProtocolContextpath))
			protocolConfig.setContextpath(dubboProtocolContextpath);
		if (StringUtils.isNotEmpty(dubboProtocolThreadpool))
			protocolConfig.setThreadpool(dubboProtocolThreadpool);
		if (dubboProtocolThreads != null)
			protocolConfig.setThreads(dubboProtocolThreads);
		if (dubboProtocolIothreads != null)
			protocolConfig.setIothreads(dubboProtocolIothreads);
		if (dubboProtocolQueues != null)
			protocolConfig.setQueues(dubboProtocolQueues);
		if (dubboProtocolAccepts != null)
			protocolConfig.setAccepts(dubboProtocolAccepts);
		if (StringUtils.isNotEmpty(dubboProtocolCodec))
			protocolConfig.setCodec(dubboProtocolCodec);
		// Always applied, so the protocol serialization is kryo unless the property names another.
		protocolConfig.setSerialization(dubboProtocolSerialization);
		if (StringUtils.isNotEmpty(dubboProtocolCharset))
			protocolConfig.setCharset(dubboProtocolCharset);
		if (dubboProtocolPayload != null)
			protocolConfig.setPayload(dubboProtocolPayload);
		if (dubboProtocolBuffer != null)
			protocolConfig.setBuffer(dubboProtocolBuffer);
		if (dubboProtocolHeartbeat != null)
			protocolConfig.setHeartbeat(dubboProtocolHeartbeat);
		if (StringUtils.isNotEmpty(dubboProtocolAccesslog))
			protocolConfig.setAccesslog(dubboProtocolAccesslog);
		if (StringUtils.isNotEmpty(dubboProtocolTransporter))
			protocolConfig.setTransporter(dubboProtocolTransporter);
		if (StringUtils.isNotEmpty(dubboProtocolExchanger))
			protocolConfig.setExchanger(dubboProtocolExchanger);
		if (StringUtils.isNotEmpty(dubboProtocolDispatcher))
			protocolConfig.setDispatcher(dubboProtocolDispatcher);
		if (StringUtils.isNotEmpty(dubboProtocolNetworker))
			protocolConfig.setNetworker(dubboProtocolNetworker);
		if (StringUtils.isNotEmpty(dubboProtocolServer))
			protocolConfig.setServer(dubboProtocolServer);
		if (StringUtils.isNotEmpty(dubboProtocolClient))
			protocolConfig.setClient(dubboProtocolClient);
		if (StringUtils.isNotEmpty(dubboProtocolTelnet))
			protocolConfig.setTelnet(dubboProtocolTelnet);
		if (StringUtils.isNotEmpty(dubboProtocolPrompt))
			protocolConfig.setPrompt(dubboProtocolPrompt);
		if (StringUtils.isNotEmpty(dubboProtocolStatus))
			protocolConfig.setStatus(dubboProtocolStatus);
		// Always applied. With the default true, the protocol is registered unless
		// dubbo.protocol.register=false is configured.
		protocolConfig.setRegister(dubboProtocolRegister);
		if (StringUtils.isNotEmpty(dubboProtocolExtension))
			protocolConfig.setExtension(dubboProtocolExtension);
		if (StringUtils.isNotEmpty(dubboProtocolOptimizer))
			protocolConfig.setOptimizer(dubboProtocolOptimizer);

		return protocolConfig;
	}

	/**
	 * Every monitor attribute is optional. When no dubbo.monitor.* property is set, this returns a
	 * MonitorConfig with nothing assigned.
	 */
	@Bean
	public MonitorConfig monitorConfig() {
		MonitorConfig monitorConfig = new MonitorConfig();

		if (StringUtils.isNotEmpty(dubboMonitorProtocol))
			monitorConfig.setProtocol(dubboMonitorProtocol);
		if (StringUtils.isNotEmpty(dubboMonitorAddress))
			monitorConfig.setAddress(dubboMonitorAddress);
		if (StringUtils.isNotEmpty(dubboMonitorUsername))
			monitorConfig.setUsername(dubboMonitorUsername);
		if (StringUtils.isNotEmpty(dubboMonitorPassword))
			monitorConfig.setPassword(dubboMonitorPassword);
		if (StringUtils.isNotEmpty(dubboMonitorGroup))
			monitorConfig.setGroup(dubboMonitorGroup);
		if (StringUtils.isNotEmpty(dubboMonitorVersion))
			monitorConfig.setVersion(dubboMonitorVersion);

		return monitorConfig;
	}

	/**
	 * Optional attributes follow the same empty/null checks as the other beans. Timeout is always
	 * set, the filter list is forced to contain providerStepLog, and a partition parameter is
	 * attached last.
	 */
	@Bean
	public ProviderConfig providerConfig() {
		ProviderConfig providerConfig = new ProviderConfig();

		if (StringUtils.isNotEmpty(dubboProviderContextpath))
			providerConfig.setContextpath(dubboProviderContextpath);
		if (StringUtils.isNotEmpty(dubboProviderThreadpool))
			providerConfig.setThreadpool(dubboProviderThreadpool);
		if (dubboProviderThreads != null)
			providerConfig.setThreads(dubboProviderThreads);
		if (dubboProviderIothreads != null)
			providerConfig.setIothreads(dubboProviderIothreads);
		if (dubboProviderAccepts != null)
			providerConfig.setAccepts(dubboProviderAccepts);
		if (StringUtils.isNotEmpty(dubboProviderCodec))
			providerConfig.setCodec(dubboProviderCodec);
		if (StringUtils.isNotEmpty(dubboProviderSerialization))
			providerConfig.setSerialization(dubboProviderSerialization);
		if (StringUtils.isNotEmpty(dubboProviderCharset))
			providerConfig.setCharset(dubboProviderCharset);
		if (dubboProviderPayload != null)
			providerConfig.setPayload(dubboProviderPayload);
		if (dubboProviderBuffer != null)
			providerConfig.setBuffer(dubboProviderBuffer);
		if (StringUtils.isNotEmpty(dubboProviderTransporter))
			providerConfig.setTransporter(dubboProviderTransporter);
		if (StringUtils.isNotEmpty(dubboProviderExchanger))
			providerConfig.setExchanger(dubboProviderExchanger);
		if (StringUtils.isNotEmpty(dubboProviderDispatcher))
			providerConfig.setDispatcher(dubboProviderDispatcher);
		if (StringUtils.isNotEmpty(dubboProviderNetworker))
			providerConfig.setNetworker(dubboProviderNetworker);
		if (StringUtils.isNotEmpty(dubboProviderServer))
			providerConfig.setServer(dubboProviderServer);
		if (StringUtils.isNotEmpty(dubboProviderClient))
			providerConfig.setClient(dubboProviderClient);
		if (StringUtils.isNotEmpty(dubboProviderTelnet))
			providerConfig.setTelnet(dubboProviderTelnet);
		if (StringUtils.isNotEmpty(dubboProviderPrompt))
			providerConfig.setPrompt(dubboProviderPrompt);
		if (StringUtils.isNotEmpty(dubboProviderStatus))
			providerConfig.setStatus(dubboProviderStatus);
		if (dubboProviderWait != null)
			providerConfig.setWait(dubboProviderWait);
		// With the default of -1 this branch is taken unless the property is set to an empty
		// value.
		if (dubboProviderDelay != null)
			providerConfig.setDelay(dubboProviderDelay);
		// Set without a check, so the provider timeout is 1000 unless configured otherwise.
		providerConfig.setTimeout(dubboProviderTimeout);
		if (dubboProviderRetries != null)
			providerConfig.setRetries(dubboProviderRetries);
		if (dubboProviderConnections != null)
			providerConfig.setConnections(dubboProviderConnections);
		if (StringUtils.isNotEmpty(dubboProviderLoadbalance))
			providerConfig.setLoadbalance(dubboProviderLoadbalance);
		if (StringUtils.isNotEmpty(dubboProviderOwner))
			providerConfig.setOwner(dubboProviderOwner);
		if (dubboProviderWeight != null)
			providerConfig.setWeight(dubboProviderWeight);
		if (dubboProviderExecutes != null)
			providerConfig.setExecutes(dubboProviderExecutes);
		if (dubboProviderActives != null)
			providerConfig.setActives(dubboProviderActives);
		if (dubboProviderQueues != null)
			providerConfig.setQueues(dubboProviderQueues);
		if (StringUtils.isNotEmpty(dubboProviderCluster))
			providerConfig.setCluster(dubboProviderCluster);
		// The filter string is split on commas without trimming, and providerStepLog is appended
		// if no exact entry matches. Examples: "cache" becomes "cache,providerStepLog"; the
		// default "providerStepLog" is left as is. An empty value becomes ",providerStepLog", and
		// "a, providerStepLog" still gains a second entry, because " providerStepLog" does not
		// match.
		if (!Splitter.on(",").splitToList(dubboProviderFilter).contains("providerStepLog")) {
			dubboProviderFilter += ",providerStepLog";
		}
		providerConfig.setFilter(dubboProviderFilter);// 这里强制添加了供应端日志拦截器
		if (StringUtils.isNotEmpty(dubboProviderListener))
			providerConfig.setListener(dubboProviderListener);
		if (StringUtils.isNotEmpty(dubboProviderGroup))
			providerConfig.setGroup(dubboProviderGroup);

		// Carries the application-level partition into the provider parameters under the key
		// "partition". The value is put even when empty, so the key is always present.
		Map<String, String> paras = Maps.newHashMap();
		paras.put("partition", dubboApplicationPartition);
		providerConfig.setParameters(paras);

		return providerConfig;
	}

	/**
	 * The check flag and the filter are always applied. The timeout is applied whenever its field
	 * is non-null, which with the 1000 default is the usual case. The remaining attributes are
	 * copied only when configured.
	 */
	@Bean
	public ConsumerConfig consumerConfig() {
		ConsumerConfig consumerConfig = new ConsumerConfig();

		// Applied from a primitive field, so the consumer check is true unless the property sets
		// it to false.
		consumerConfig.setCheck(dubboConsumerCheck);
		if (dubboConsumerTimeout != null)
			consumerConfig.setTimeout(dubboConsumerTimeout);
		if (dubboConsumerRetries != null)
			consumerConfig.setRetries(dubboConsumerRetries);
		if (dubboConsumerConnections != null)
			consumerConfig.setConnections(dubboConsumerConnections);
		if (dubboConsumerActives != null)
			consumerConfig.setActives(dubboConsumerActives);
		if (StringUtils.isNotEmpty(dubboConsumerLoadbalance))
			consumerConfig.setLoadbalance(dubboConsumerLoadbalance);
		if (StringUtils.isNotEmpty(dubboConsumerOwner))
			consumerConfig.setOwner(dubboConsumerOwner);
		if (StringUtils.isNotEmpty(dubboConsumerCluster))
			consumerConfig.setCluster(dubboConsumerCluster);
		// Same merge as the provider side: exact-match check on the comma-split list, without
		// trimming. For example, "myFilter" becomes "myFilter,consumerStepLog", and an empty
		// property yields ",consumerStepLog".
		if (!Splitter.on(",").splitToList(dubboConsumerFilter).contains("consumerStepLog")) {
			dubboConsumerFilter += ",consumerStepLog";
		}
		consumerConfig.setFilter(dubboConsumerFilter);// 这里强制添加了消费端日志拦截器
		if (StringUtils.isNotEmpty(dubboConsumerListener))
			consumerConfig.setListener(dubboConsumerListener);
		if (StringUtils.isNotEmpty(dubboConsumerGroup))
			consumerConfig.setGroup(dubboConsumerGroup);

		return consumerConfig;
	}
}
