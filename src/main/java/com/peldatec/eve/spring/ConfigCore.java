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
        AccountingModule module = new AccountingModule();
        return module;
    }

    @Bean
    public AddressModule getAddressModule() {
        AddressModule module = new AddressModule(getAddressLogic());
        return module;
    }

    @Autowired
    private RepositoryAccounts repositoryAccounts;

    @Bean
    public LogicAddress getAddressLogic() {
        // POModule receives this same instance, not a separate one.
        LogicAddress addressLogic = new LogicAddressImpl(repositoryAccounts, eveTransactionManager);
        return addressLogic;
    }

    @Bean
    public BOMModule getBomModule() {
        BOMModule module = new BOMModule(getLogicImage());
        return module;
    }

    @Bean
    public CarrierModule getCarrierModule() {
        CarrierModule module = new CarrierModule(getCarrierLogic());
        return module;
    }

    @Bean
    public LogicCarrier getCarrierLogic() {
        LogicCarrier logicCarrier = new LogicCarrierImpl(eveTransactionManager, getEveMemoModule());
        return logicCarrier;
    }

    @Bean
    public CompanyModule getCompanyModule() {
        CompanyModule module = new CompanyModule();
        return module;
    }

    @Bean
    public ConsignmentModule getConsignmentModule() {
        LogicConsignment logicConsignment = getConsignmentLogic();
        ConsignmentModule module = new ConsignmentModule(logicConsignment);
        // The logic is needed to build the module, so the module can only be passed back to it
        // after construction. Because getConsignmentLogic() returns the shared singleton, the
        // logic bean holds this reference only once this module bean has been created.
        logicConsignment.setModuleForSAPI(module);
        return module;
    }
    @Bean
    public LogicConsignment getConsignmentLogic() {
        LogicConsignment logicConsignment = new LogicConsignmentImpl(eveTransactionManager);
        return logicConsignment;
    }

    @Bean
    public CustomerModule getCustomerModule() {
        CustomerModule module = new CustomerModule(getLogicImage());
        return module;
    }

    @Bean
    public CustomFieldModule getCustomFieldModule() {
        CustomFieldModule module = new CustomFieldModule();
        return module;
    }

    @Bean
    public DiscountModule getDiscountModule() {
        LogicDiscount logicDiscount = getLogicDiscount();
        DiscountModule discountModule = new DiscountModule(logicDiscount);
        // Same two-way link as the consignment module: the shared logic singleton gets its module
        // only when this bean is created.
        logicDiscount.setModuleForSAPI(discountModule);
        return discountModule;
    }

    @Bean
    public LogicDiscount getLogicDiscount() {
        LogicDiscount logicDiscount = new LogicDiscountImpl(eveTransactionManager);
        return logicDiscount;
    }

    @Bean
    public EveMemoModule getEveMemoModule() {
        EveMemoModule module = new EveMemoModule();
        return module;
    }

    @Bean
    public ImageModule getImageModule() {
        ImageModule module = new ImageModule(getLogicImage());
        return module;
    }

    @Bean
    public LogicImage getLogicImage() {
        // One instance backs the BOM, customer, image, part and product modules and LogicProduct.
        // It depends on the LogicSysProperties singleton.
        LogicImage logicImage = new LogicImageImpl(getLogicSysProperties(), eveTransactionManager);
        return logicImage;
    }

    @Bean
    public InventoryModule getInventoryModule() {
        InventoryModule inventoryModule = new InventoryModule();
        return inventoryModule;
    }

    @Bean
    public LocationGroupModule getLocationGroupModule() {
        LocationGroupModule module = new LocationGroupModule();
        return module;
    }

    @Bean
    public LocationModule getLocationModule() {
        LocationModule module = new LocationModule();
        return module;
    }

    @Bean
    public MemoModule getMemoModule() {
        MemoModule module = new MemoModule();
        return module;
    }

    @Bean
    public MOModule getMOModule() {
        MOModule module = new MOModule();
        return module;
    }

    @Bean
    public MonitorModule getMonitorModule() {
        LogicMonitor logicMonitor = getLogicMonitor();
        MonitorModule monitorModule = new MonitorModule(logicMonitor);
        // Same two-way link as the consignment module: the shared logic singleton gets its module
        // only when this bean is created.
        logicMonitor.setModuleForSAPI(monitorModule);
        return monitorModule;
    }

    @Bean
    public LogicMonitor getLogicMonitor() {
        LogicMonitor logicMonitor = new LogicMonitorImpl(eveTransactionManager);
        return logicMonitor;
    }

    @Bean
    public OrderHistoryModule getOrderHistoryModule() {
        OrderHistoryModule module = new OrderHistoryModule();
        return module;
    }

    @Bean
    public PartModule getPartModule() {
        PartModule module = new PartModule(getLogicImage());
        return module;
    }

    @Bean
    public PickModule getPickModule() {
        PickModule module = new PickModule();
        return module;
    }

    @Bean
    public POModule getPOModule() {
        POModule module = new POModule(getAddressLogic());
        return module;
    }

    @Bean
    public PosTransactionModule getPosTransactionModule() {
        PosTransactionModule module = new PosTransactionModule();
        return module;
    }

    @Bean
    public PricingModule getPricingModule() {
        PricingModule module = new PricingModule();
        return module;
    }

    @Bean
    public ProductModule getProductModule() {
        ProductModule module = new ProductModule(getLogicImage(), getLogicProduct());
        return module;
    }

    @Bean
    public LogicProduct getLogicProduct() {
        // All five arguments are shared singletons. The ImageModule passed here wraps the same
        // LogicImage passed beside it.
        LogicProduct logicProduct = new LogicProductImpl(eveTransactionManager,
        		getCustomFieldModule(), getImageModule(), getLogicImage(), getEveMemoModule());
        return logicProduct;
    }

    @Bean
    public QBClassModule getQBClassModule() {
        QBClassModule module = new QBClassModule();
        return module;
    }

    @Bean
    public ReceivingModule getReceivingModule() {
        ReceivingModule module = new ReceivingModule();
        return module;
    }

    @Autowired
    private RepositoryReports repositoryReports;

    @Bean
    public LogicReport getLogicReport() {
        LogicReport reportLogic = new LogicReportImpl(repositoryReports, eveTransactionManager);
        // This is a setter, not a constructor argument. LogicUserGroup is built from the reports
        // repository, not from LogicReport, so creating it here does not loop back into this
        // method.
        reportLogic.setUserGroupLogic(getLogicUserGroup());
        return reportLogic;
    }

    @Bean
    public ReportModule getReportModule() {
        ReportModule module = new ReportModule(getLogicReport());
        return module;
    }

    @Bean
    public RequestProcessorModule getRequestProcessorModule() {
        RequestProcessorModule module = new RequestProcessorModule();
        return module;
    }

    @Bean
    public RMAModule getRmaModule() {
        RMAModule module = new RMAModule();
        return module;
    }

    @Bean
    public ScheduleModule getScheduleModule() {
        ScheduleModule module = new ScheduleModule();
        return module;
    }

    @Bean
    public ShipModule getShipModule() {
        ShipModule module = new ShipModule();
        return module;
    }

    @Bean
    public ShipTermsModule getShipTermsModule() {
        ShipTermsModule module = new ShipTermsModule(getShipTermsLogic());
        return module;
    }

    @Bean
    public LogicShipTerms getShipTermsLogic() {
        LogicShipTerms shipTermsLogic = new LogicShipTermsImpl(eveTransactionManager);
        return shipTermsLogic;
    }

    @Bean
    public SOModule getSoModule() {
        SOModule module = new SOModule();
        return module;
    }

    @Bean
    public SysPropertiesModule getSysPropertiesModule() {
        LogicSysProperties logicSysProperties = getLogicSysProperties();
        SysPropertiesModule sysPropertiesModule = new SysPropertiesModule(logicSysProperties);
        // Same two-way link as the consignment module. This LogicSysProperties singleton is also
        // the one LogicImage is built on.
        logicSysProperties.setModuleForSAPI(sysPropertiesModule);
        return sysPropertiesModule;
    }

    @Bean
    public LogicSysProperties getLogicSysProperties() {
        LogicSysProperties logicSysProperties = new LogicSysPropertiesImpl(eveTransactionManager);
        return logicSysProperties;
    }

    @Bean
    public TaxRateModule getTaxRateModule() {
        LogicTaxRate logic = getLogicTaxRate();
        TaxRateModule taxRateModule = new TaxRateModule(logic);
        // Same two-way link as the consignment module: the shared logic singleton gets its module
        // only when this bean is created.
        logic.setModuleForSAPI(taxRateModule);
        return taxRateModule;
    }
    
    @Bean
    public LogicTaxRate getLogicTaxRate() {
    	LogicTaxRate logicTaxRate = new LogicTaxRateImpl(eveTransactionManager);
    	return logicTaxRate;
    }

    @Autowired
    private RepositorySetup repositorySetup;

    @Bean
    public TermsModule getTermsModule() {
        TermsModule module = new TermsModule(repositorySetup);
        return module;
    }

    @Bean
    public TOModule getTOModule() {
        TOModule module = new TOModule();
        return module;
    }

    @Bean
    public UOMModule getUOMModule() {
        UOMModule module = new UOMModule();
        return module;
    }

    @Bean
    public UserGroupModule getUserGroupModule() {
        // Both arguments are the same singletons that LogicReport and LogicUserGroup link to each
        // other.
        UserGroupModule module = new UserGroupModule(getLogicUserGroup(), getLogicReport());
        return module;
    }

    @Bean
    public LogicUserGroup getLogicUserGroup() {
        // This takes the reports repository directly, not getLogicReport(). LogicReport already
        // pulls this bean in through its setter, so calling getLogicReport() here would make the
        // two beans need each other during creation and fail startup.
        return new LogicUserGroupImpl(eveTransactionManager, getEveMemoModule(), repositoryReports);
    }

    @Bean
    public LogicUser getLogicUser() {
        // LogicReport in turn pulls in LogicUserGroup, so creating this bean creates both.
        return new LogicUserImpl(eveTransactionManager, getLogicReport());
    }

    @Bean
    public UserModule getUserModule() {
        UserModule module = new UserModule(getLogicUser());
        return module;
    }

    @Bean
    public UtilModule getUtilModule() {
        UtilModule module = new UtilModule();
        return module;
    }

    @Bean
    public VendorModule getVendorModule() {
        VendorModule module = new VendorModule();
        return module;
    }

    @Bean
    public WOModule getWoModule() {
        WOModule module = new WOModule(getLogicWorkOrder());
        return module;
    }

    @Bean
    public LogicWorkOrder getLogicWorkOrder() {
        // This is the shared UtilModule bean, the same instance getUtilModule() registers.
        LogicWorkOrder wo = new LogicWorkOrderImpl(eveTransactionManager, getUtilModule());
        return wo;
    }

   // Spring injects this class's fields before it calls the @Bean methods. So this field is set by
   // the time the methods above use it, even though it is declared last. The same holds for the
   // repositories injected above.
   @Autowired
   private EVETransactionManager eveTransactionManager;
}
