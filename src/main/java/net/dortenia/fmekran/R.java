package net.dortenia.fmekran;

public final class R {

    private R() {}
    public static final class color {
        private color() {}
        public static int turkuaz = 0x7F030016;
        public static int lacivert = 0x7F03000F;
        public static int siyah = 0x7F030015;
        public static int beyaz = 0x7F030003;
        public static int gri = 0x7F03000B;
        public static int koyuGri = 0x7F03000D;
        public static int acikGri = 0x7F030000;
        public static int koyuSeffaf = 0x7F03000E;
        public static int koyu = 0x7F03000C;
        public static int turkuazKoyu = 0x7F030017;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7F050000;
    }

    public static final class id {
        private id() {}
        public static int kok = 0x7F07007A;
        public static int tekEkranSahnesi = 0x7F07009E;
        public static int resimGorunum = 0x7F070088;
        public static int qrGorunum = 0x7F070087;
        public static int kodYazi = 0x7F070079;
        public static int durumYazi = 0x7F070035;
        public static int cihazYazi = 0x7F070033;
        public static int bosKatman = 0x7F07002E;
        public static int bosBaslik = 0x7F07002D;
        public static int bosAciklama = 0x7F07002C;
        public static int yuklemeLogo = 0x7F0700AB;
        public static int yuklemeDonen = 0x7F0700AA;
        public static int sunumKatman = 0x7F07008D;
        public static int sunumResim = 0x7F07008E;
        public static int sunumYazi = 0x7F07008F;
        public static int eslesmeKatman = 0x7F07003A;
        public static int eslesmeDurumYazi = 0x7F070039;
        public static int webGorunum = 0x7F0700A8;
        public static int kapakGorunum = 0x7F070078;
        public static int duvarVideoA = 0x7F070036;
        public static int duvarVideoB = 0x7F070037;
        public static int videoA = 0x7F0700A4;
        public static int videoB = 0x7F0700A5;
        public static int menuKatmani = 0x7F07007D;
        public static int ayarButonu = 0x7F07002A;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7F090000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F0A0000;
        public static int ic_launcher_round = 0x7F0A0002;
        public static int ic_launcher_on = 0x7F0A0001;
    }

    public static final class string {
        private string() {}
        public static int app_adi = 0x7F0C0000;
        public static int ayarlar = 0x7F0C0002;
        public static int sunucu_adresi = 0x7F0C004C;
        public static int kaydet = 0x7F0C0044;
        public static int ayar_bilgi = 0x7F0C0001;
        public static int baglanti_yok_onbellek = 0x7F0C0004;
        public static int internet_baglandi = 0x7F0C0042;
        public static int yeniden_baglaniliyor = 0x7F0C005E;
        public static int onbellegi_temizle = 0x7F0C0047;
        public static int kumanda_ipucu = 0x7F0C0046;
        public static int vazgec = 0x7F0C0052;
        public static int eslestirme_kodu = 0x7F0C0007;
        public static int kodu_panele_girin = 0x7F0C0045;
        public static int panelden_onay_bekleniyor = 0x7F0C0048;
        public static int ayarlari_ac = 0x7F0C0003;
        public static int guncelleme_izin_basligi = 0x7F0C003D;
        public static int guncelleme_izin_mesaji = 0x7F0C003E;
        public static int izin_ver = 0x7F0C0043;
        public static int daha_sonra = 0x7F0C0005;
        public static int guncelleme_indiriliyor = 0x7F0C003C;
        public static int qr_aciklama = 0x7F0C0049;
        public static int qr_veya_kod = 0x7F0C004A;
        public static int sunucuya_ulasilamiyor = 0x7F0C004D;
        public static int yayin_bekleniyor = 0x7F0C005A;
        public static int yayin_bekleniyor_aciklama = 0x7F0C005B;
        public static int yayin_atanmadi = 0x7F0C0058;
        public static int yayin_atanmadi_aciklama = 0x7F0C0059;
        public static int yayin_durduruldu = 0x7F0C005C;
        public static int yayin_durduruldu_aciklama = 0x7F0C005D;
        public static int yayin_askida = 0x7F0C0056;
        public static int yayin_askida_aciklama = 0x7F0C0057;
        public static int icerik_hazirlaniyor = 0x7F0C003F;
        public static int icerik_hazirlaniyor_aciklama = 0x7F0C0040;
        public static int ekran_kaldirildi = 0x7F0C0006;
        public static int indiriliyor_yuzde = 0x7F0C0041;
        public static int sunum_hazirlaniyor = 0x7F0C004E;
        public static int yardimci_basligi = 0x7F0C0054;
        public static int yardimci_mesaji = 0x7F0C0055;
        public static int yardimci_aciklama = 0x7F0C0053;
        public static int ust_izin_basligi = 0x7F0C004F;
        public static int ust_izin_mesaji = 0x7F0C0050;
        public static int ust_izin_yok = 0x7F0C0051;
    }

    public static final class style {
        private style() {}
        public static int Tema_NODA = 0x7F0D0020;
    }

    public static final class xml {
        private xml() {}
        public static int ag_guvenlik = 0x7F0F0000;
        public static int cihaz_yoneticisi = 0x7F0F0001;
        public static int kurulum_yardimcisi = 0x7F0F0002;
    }
}
