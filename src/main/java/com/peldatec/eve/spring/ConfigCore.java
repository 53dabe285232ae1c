/*
 * Spring Java configuration that builds the application's module and logic objects as singleton
 * beans and wires each logic implementation into the module that fronts it. Most logic beans
 * receive the shared EVETransactionManager, and some also take repositories injected into this
 * class, the memo module or other logic beans. Because the class is a @Configuration, calls
 * between its @Bean methods return the container's single instance instead of a new object, so one
 * logic instance can serve several modules. Five module methods also hand the finished module back
 * to their logic object through setModuleForSAPI, forming a two-way link.
 */
package com.peldatec.eve.spring;

import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.AddressModule;
import com.peldatec.eve.modules.BOMModule;
import com.peldatec.eve.modules.CarrierModule;
import com.peldatec.eve.modules.CompanyModule;
import com.peldatec.eve.modules.ConsignmentModule;
import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.CustomerModule;
import com.peldatec.eve.modules.DiscountModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.EveMemoModule;
import com.peldatec.eve.modules.ImageModule;
import com.peldatec.eve.modules.InventoryModule;
import com.peldatec.eve.modules.LocationGroupModule;
import com.peldatec.eve.modules.LocationModule;
import com.peldatec.eve.modules.MOModule;
import com.peldatec.eve.modules.MemoModule;
import com.peldatec.eve.modules.MonitorModule;
import com.peldatec.eve.modules.OrderHistoryModule;
import com.peldatec.eve.modules.POModule;
import com.peldatec.eve.modules.PartModule;
import com.peldatec.eve.modules.PickModule;
import com.peldatec.eve.modules.PosTransactionModule;
import com.peldatec.eve.modules.PricingModule;
import com.peldatec.eve.modules.ProductModule;
import com.peldatec.eve.modules.QBClassModule;
import com.peldatec.eve.modules.RMAModule;
import com.peldatec.eve.modules.ReceivingModule;
import com.peldatec.eve.modules.ReportModule;
import com.peldatec.eve.modules.RequestProcessorModule;
import com.peldatec.eve.modules.SOModule;
import com.peldatec.eve.modules.ScheduleModule;
import com.peldatec.eve.modules.ShipModule;
import com.peldatec.eve.modules.ShipTermsModule;
import com.peldatec.eve.modules.SysPropertiesModule;
import com.peldatec.eve.modules.TOModule;
import com.peldatec.eve.modules.TaxRateModule;
import com.peldatec.eve.modules.TermsModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.eve.modules.UserGroupModule;
import com.peldatec.eve.modules.UserModule;
import com.peldatec.eve.modules.UtilModule;
import com.peldatec.eve.modules.VendorModule;
import com.peldatec.eve.modules.WOModule;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.extra.LogicCarrier;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.eve.modules.logic.extra.LogicShipTerms;
import com.peldatec.eve.modules.logic.inventory.LogicConsignment;
import com.peldatec.eve.modules.logic.inventory.LogicMonitor;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.eve.modules.logic.sales.LogicDiscount;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.peldatec.eve.modules.logic.setup.LogicUserGroup;
import com.peldatec.eve.modules.logicImpl.accounting.LogicTaxRateImpl;
import com.peldatec.eve.modules.logicImpl.accounts.LogicAddressImpl;
import com.peldatec.eve.modules.logicImpl.extra.LogicCarrierImpl;
import com.peldatec.eve.modules.logicImpl.extra.LogicImageImpl;
import com.peldatec.eve.modules.logicImpl.extra.LogicReportImpl;
import com.peldatec.eve.modules.logicImpl.extra.LogicShipTermsImpl;
import com.peldatec.eve.modules.logicImpl.inventory.LogicConsignmentImpl;
import com.peldatec.eve.modules.logicImpl.inventory.LogicMonitorImpl;
import com.peldatec.eve.modules.logicImpl.inventory.LogicProductImpl;
import com.peldatec.eve.modules.logicImpl.manufacturing.LogicWorkOrderImpl;
import com.peldatec.eve.modules.logicImpl.sales.LogicDiscountImpl;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.eve.modules.logicImpl.setup.LogicUserGroupImpl;
import com.peldatec.eve.modules.logicImpl.setup.LogicUserImpl;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.repo.RepositoryReports;
import com.dortevia.repo.RepositorySetup;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ConfigEveThread.class})
public class ConfigCore {


    @Bean
    public AccountingModule getAccountingModule() {
        return new AccountingModule();
    }

    @Bean
    public AddressModule getAddressModule() {
        // getAddressLogic() is also called by getPOModule(), so both modules share one
        // LogicAddress instance and thus one set of dependencies.
        return new AddressModule(getAddressLogic());
    }

    // Field-injected before any @Bean method here runs, so the address logic below sees a
    // populated repository.
    @Autowired
    private RepositoryAccounts repositoryAccounts;

    @Bean
    public LogicAddress getAddressLogic() {
        // eveTransactionManager is declared at the end of the class, but field order does not
        // affect injection; it is set before this method is invoked.
        return new LogicAddressImpl(repositoryAccounts, eveTransactionManager);
    }

    @Bean
    public BOMModule getBomModule() {
        // Image logic is requested from six places (BOM, customer, image, part and product modules
        // plus the product logic), and all six receive the same LogicImage bean.
        return new BOMModule(getLogicImage());
    }

    @Bean
    public CarrierModule getCarrierModule() {
        return new CarrierModule(getCarrierLogic());
    }

    @Bean
    public LogicCarrier getCarrierLogic() {
        // The memo module passed here is the same singleton handed to the product logic and the
        // user group logic.
        return new LogicCarrierImpl(eveTransactionManager, getEveMemoModule());
    }

    @Bean
    public CompanyModule getCompanyModule() {
        return new CompanyModule();
    }

    @Bean
    public ConsignmentModule getConsignmentModule() {
        // The logic must exist before the module, since the module's constructor takes it.
        LogicConsignment logicConsignment = getConsignmentLogic();
        ConsignmentModule module = new ConsignmentModule(logicConsignment);
        // Sets the back reference from logic to module; until this method has run, the shared
        // consignment logic has no module attached.
        logicConsignment.setModuleForSAPI(module);
        return module;
    }
    @Bean
    public LogicConsignment getConsignmentLogic() {
        return new LogicConsignmentImpl(eveTransactionManager);
    }

    @Bean
    public CustomerModule getCustomerModule() {
        return new CustomerModule(getLogicImage());
    }

    @Bean
    public CustomFieldModule getCustomFieldModule() {
        return new CustomFieldModule();
    }

    @Bean
    public DiscountModule getDiscountModule() {
        // Same two-step pattern as the consignment beans: build the logic, wrap it in the module,
        // then give the logic a reference to the module.
        LogicDiscount logicDiscount = getLogicDiscount();
        DiscountModule discountModule = new DiscountModule(logicDiscount);
        logicDiscount.setModuleForSAPI(discountModule);
        return discountModule;
    }

    @Bean
    public LogicDiscount getLogicDiscount() {
        return new LogicDiscountImpl(eveTransactionManager);
    }

    @Bean
    public EveMemoModule getEveMemoModule() {
        return new EveMemoModule();
    }

    @Bean
    public ImageModule getImageModule() {
        return new ImageModule(getLogicImage());
    }

    @Bean
    public LogicImage getLogicImage() {
        // The LogicSysProperties passed here is the same bean that getSysPropertiesModule() links
        // to its module, so image logic and the system properties module share one properties
        // logic.
        return new LogicImageImpl(getLogicSysProperties(), eveTransactionManager);
    }

    @Bean
    public InventoryModule getInventoryModule() {
        return new InventoryModule();
    }

    @Bean
    public LocationGroupModule getLocationGroupModule() {
        return new LocationGroupModule();
    }

    @Bean
    public LocationModule getLocationModule() {
        return new LocationModule();
    }

    @Bean
    public MemoModule getMemoModule() {
        return new MemoModule();
    }

    @Bean
    public MOModule getMOModule() {
        return new MOModule();
    }

    @Bean
    public MonitorModule getMonitorModule() {
        // Monitor logic and module are linked both ways; the setter call must follow module
        // construction because the module needs the logic first.
        LogicMonitor logicMonitor = getLogicMonitor();
        MonitorModule monitorModule = new MonitorModule(logicMonitor);
        logicMonitor.setModuleForSAPI(monitorModule);
        return monitorModule;
    }

    @Bean
    public LogicMonitor getLogicMonitor() {
        return new LogicMonitorImpl(eveTransactionManager);
    }

    @Bean
    public OrderHistoryModule getOrderHistoryModule() {
        return new OrderHistoryModule();
    }

    @Bean
    public PartModule getPartModule() {
        return new PartModule(getLogicImage());
    }

    @Bean
    public PickModule getPickModule() {
        return new PickModule();
    }

    @Bean
    public POModule getPOModule() {
        return new POModule(getAddressLogic());
    }

    @Bean
    public PosTransactionModule getPosTransactionModule() {
        return new PosTransactionModule();
    }

    @Bean
    public PricingModule getPricingModule() {
        return new PricingModule();
    }

    @Bean
    public ProductModule getProductModule() {
        // Product module and product logic both receive the one shared LogicImage, so image
        // handling goes through a single object.
        return new ProductModule(getLogicImage(), getLogicProduct());
    }

    @Bean
    public LogicProduct getLogicProduct() {
        // Product logic is built from two module beans and two other beans; each call below
        // returns the existing singleton, so no duplicate image or memo modules are created.
        return new LogicProductImpl(eveTransactionManager,
        		getCustomFieldModule(), getImageModule(), getLogicImage(), getEveMemoModule());
    }

    @Bean
    public QBClassModule getQBClassModule() {
        return new QBClassModule();
    }

    @Bean
    public ReceivingModule getReceivingModule() {
        return new ReceivingModule();
    }

    // Used both by the report logic and by the user group logic, so these two share one repository
    // instance.
    @Autowired
    private RepositoryReports repositoryReports;

    @Bean
    public LogicReport getLogicReport() {
        // The user group logic is set after construction instead of passed to the constructor; the
        // user group logic also receives repositoryReports.
        LogicReport reportLogic = new LogicReportImpl(repositoryReports, eveTransactionManager);
        // getLogicReport() is in turn requested by the report module, the user group module and
        // the user logic, and all three get this one configured instance.
        reportLogic.setUserGroupLogic(getLogicUserGroup());
        return reportLogic;
    }

    @Bean
    public ReportModule getReportModule() {
        return new ReportModule(getLogicReport());
    }

    @Bean
    public RequestProcessorModule getRequestProcessorModule() {
        return new RequestProcessorModule();
    }

    @Bean
    public RMAModule getRmaModule() {
        return new RMAModule();
    }

    @Bean
    public ScheduleModule getScheduleModule() {
        return new ScheduleModule();
    }

    @Bean
    public ShipModule getShipModule() {
        return new ShipModule();
    }

    @Bean
    public ShipTermsModule getShipTermsModule() {
        return new ShipTermsModule(getShipTermsLogic());
    }

    @Bean
    public LogicShipTerms getShipTermsLogic() {
        return new LogicShipTermsImpl(eveTransactionManager);
    }

    @Bean
    public SOModule getSoModule() {
        return new SOModule();
    }

    @Bean
    public SysPropertiesModule getSysPropertiesModule() {
        // Build the properties logic, wrap it in the module, then set the back reference; the same
        // logic bean is also injected into the image logic.
        LogicSysProperties logicSysProperties = getLogicSysProperties();
        SysPropertiesModule sysPropertiesModule = new SysPropertiesModule(logicSysProperties);
        logicSysProperties.setModuleForSAPI(sysPropertiesModule);
        return sysPropertiesModule;
    }

    @Bean
    public LogicSysProperties getLogicSysProperties() {
        return new LogicSysPropertiesImpl(eveTransactionManager);
    }

    @Bean
    public TaxRateModule getTaxRateModule() {
        // Tax rate logic and module are linked both ways in the same order as the other
        // setModuleForSAPI pairs.
        LogicTaxRate logic = getLogicTaxRate();
        TaxRateModule taxRateModule = new TaxRateModule(logic);
        logic.setModuleForSAPI(taxRateModule);
        return taxRateModule;
    }
    
    @Bean
    public LogicTaxRate getLogicTaxRate() {
    	return new LogicTaxRateImpl(eveTransactionManager);
    }

    // Injected like the other repositories; unlike the other wired modules, TermsModule takes this
    // repository directly instead of a logic bean.
    @Autowired
    private RepositorySetup repositorySetup;

    @Bean
    public TermsModule getTermsModule() {
        return new TermsModule(repositorySetup);
    }

    @Bean
    public TOModule getTOModule() {
        return new TOModule();
    }

    @Bean
    public UOMModule getUOMModule() {
        return new UOMModule();
    }

    @Bean
    public UserGroupModule getUserGroupModule() {
        // The user group module receives both the user group logic and the report logic, the same
        // instances that are linked to each other in getLogicReport().
        return new UserGroupModule(getLogicUserGroup(), getLogicReport());
    }

    @Bean
    public LogicUserGroup getLogicUserGroup() {
        return new LogicUserGroupImpl(eveTransactionManager, getEveMemoModule(), repositoryReports);
    }

    @Bean
    public LogicUser getLogicUser() {
        // User logic depends on the shared report logic, so creating it also causes the report and
        // user group logic beans to exist.
        return new LogicUserImpl(eveTransactionManager, getLogicReport());
    }

    @Bean
    public UserModule getUserModule() {
        return new UserModule(getLogicUser());
    }

    @Bean
    public UtilModule getUtilModule() {
        return new UtilModule();
    }

    @Bean
    public VendorModule getVendorModule() {
        return new VendorModule();
    }

    @Bean
    public WOModule getWoModule() {
        return new WOModule(getLogicWorkOrder());
    }

    @Bean
    public LogicWorkOrder getLogicWorkOrder() {
        // Work order logic receives the UtilModule singleton, the same instance exposed by
        // getUtilModule().
        return new LogicWorkOrderImpl(eveTransactionManager, getUtilModule());
    }

   // Shared transaction manager passed to most logic constructors above; it is supplied by another
   // bean definition rather than created here.
   @Autowired
   private EVETransactionManager eveTransactionManager;
}
