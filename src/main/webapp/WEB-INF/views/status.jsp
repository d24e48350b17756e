<%@ include file="naglowek.jspf" %>
<h1>Status</h1>
<h2>Serwer</h2>
<table><c:forEach items="${serverInfo}" var="i"><tr><td><c:out value="${i.key}"/></td><td><c:out value="${i.value}"/></td></tr></c:forEach></table>
<p>Strefa czasowa: ${zoneId}</p>
<h2>Środowisko</h2>
<table>
    <tr><td>JVM</td><td>${runtimeMXBean.vmVendor} ${runtimeMXBean.vmName} ${runtimeMXBean.vmVersion}</td></tr>
    <tr><td>Czas działania [ms]</td><td>${runtimeMXBean.uptime}</td></tr>
    <tr><td>System</td><td>${operatingSystemMXBean.name} ${operatingSystemMXBean.version} ${operatingSystemMXBean.arch}, procesory: ${operatingSystemMXBean.availableProcessors}, obciążenie: ${operatingSystemMXBean.systemLoadAverage}</td></tr>
    <tr><td>Kompilator</td><td>${compilationMXBean.name}, ${compilationMXBean.totalCompilationTime} ms</td></tr>
    <tr><td>Klasy</td><td>załadowane: ${classLoadingMXBean.loadedClassCount}, wszystkie: ${classLoadingMXBean.totalLoadedClassCount}, usunięte: ${classLoadingMXBean.unloadedClassCount}</td></tr>
    <tr><td>Wątki</td><td>${threadMXBean.threadCount}, najwięcej: ${threadMXBean.peakThreadCount}, demony: ${threadMXBean.daemonThreadCount}</td></tr>
    <tr><td>Sterta</td><td>${memoryMXBean.heapMemoryUsage}</td></tr>
    <tr><td>Poza stertą</td><td>${memoryMXBean.nonHeapMemoryUsage}</td></tr>
    <tr><td>MBeany</td><td>${platformMBeanServer.MBeanCount}, domena ${platformMBeanServer.defaultDomain}</td></tr>
</table>
<h2>Pamięć</h2>
<table>
    <c:forEach items="${memoryPoolMXBeans}" var="m"><tr><td>${m.name}</td><td>${m.type}</td><td>${m.usage}</td></tr></c:forEach>
    <c:forEach items="${memoryManagerMXBeans}" var="m"><tr><td>${m.name}</td><td colspan="2"><c:forEach items="${m.memoryPoolNames}" var="p">${p} </c:forEach></td></tr></c:forEach>
    <c:forEach items="${garbageCollectorMXBeans}" var="g"><tr><td>${g.name}</td><td>${g.collectionCount}</td><td>${g.collectionTime} ms</td></tr></c:forEach>
</table>
<h2>Interfejsy sieciowe</h2>
<table>
    <c:forEach items="${networkInterfaces}" var="n"><tr><td>${n.name}</td><td>${n.displayName}</td><td><c:forEach items="${n.interfaceAddresses}" var="a">${a} </c:forEach></td></tr></c:forEach>
</table>
<h2>Właściwości systemowe</h2>
<table>
    <c:forEach items="${f:sortedMap(runtimeMXBean.systemProperties)}" var="w"><tr><td><c:out value="${w.key}"/></td><td><c:out value="${w.value}"/></td></tr></c:forEach>
</table>
</body>
</html>
