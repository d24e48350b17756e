/*
 * Collects a live snapshot of the running JVM and host for the status view on each request. It
 * gathers the platform management beans from ManagementFactory, the machine's network interfaces,
 * the server information from Menadzer and the default time zone. The model carries the beans
 * themselves, not copied values, so the view reads current figures while it renders. Exceptions
 * from these calls leave the method and are handled by Spring, not here.
 */
package pl.ixranix.tt_manager.web;

import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.time.ZoneId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.ixranix.tt_manager.model.menadzer.Menadzer;

@Controller
public class StatusKontroler {

    @Autowired
    private Menadzer menadzer;

    @RequestMapping("/status")
    public String wyswietlStatus(Model model) throws Exception {
        // Each bean is fetched per request; the view must take whatever figures it shows from
        // these objects.
        model.addAttribute("classLoadingMXBean", ManagementFactory.getClassLoadingMXBean());
        model.addAttribute("compilationMXBean", ManagementFactory.getCompilationMXBean());
        model.addAttribute("garbageCollectorMXBeans", ManagementFactory.getGarbageCollectorMXBeans());
        model.addAttribute("memoryManagerMXBeans", ManagementFactory.getMemoryManagerMXBeans());
        model.addAttribute("memoryMXBean", ManagementFactory.getMemoryMXBean());
        model.addAttribute("memoryPoolMXBeans", ManagementFactory.getMemoryPoolMXBeans());
        model.addAttribute("operatingSystemMXBean", ManagementFactory.getOperatingSystemMXBean());
        // The platform MBeanServer is created on first use, so the first request may do that work.
        model.addAttribute("platformMBeanServer", ManagementFactory.getPlatformMBeanServer());
        model.addAttribute("runtimeMXBean", ManagementFactory.getRuntimeMXBean());
        model.addAttribute("threadMXBean", ManagementFactory.getThreadMXBean());
        // This is an Enumeration, which can be walked only once, so the view may iterate it a
        // single time.
        model.addAttribute("networkInterfaces", NetworkInterface.getNetworkInterfaces());
        model.addAttribute("serverInfo", menadzer.getInformacje());
        // This is the JVM default zone, which can differ from any zone the server information
        // reports.
        model.addAttribute("zoneId", ZoneId.systemDefault());
        return "status";
    }
}
