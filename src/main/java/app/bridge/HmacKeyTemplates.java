/*
 * Builds the static lookup tables and serializer objects for the HMAC key type named by its type
 * URL when the class loads. Two BidirectionalMaps pair each FormatOption with an HmacVariant and
 * each HashAlgorithm with a HashType. The other four objects bind the key and key-format proto
 * classes, and the type URL, to factories.
 */
package app.bridge;

import java.util.Collections;
import java.util.HashMap;

public abstract class HmacKeyTemplates {

    public static final BidirectionalMap variantMaps;
    public static final KeyTemplateCreator hmacKeyTemplateCreator;
    public static final PrimitiveCreator hmacPrimitiveCreator;
    public static final BidirectionalMap hashMaps;
    public static final TypedSerializer hmacKeyManager;
    public static final PrimitiveSetKeyManager hmacPrimitiveSet;

    static {
        TypeUrl typeUrl = TypeUrlRegistry.fromTypeUrl("type.googleapis.com/google.crypto.tink.HmacKey");
        HashMap formatToVariant = new HashMap();
        HashMap variantToFormat = new HashMap();
        FormatOption option = FormatOption.RAW;
        // RAW maps to NO_PREFIX instead of a constant with the same name; the other three formats
        // map to variants with matching names.
        formatToVariant.put(option, HmacVariant.NO_PREFIX);
        variantToFormat.put(HmacVariant.NO_PREFIX, option);
        FormatOption option2 = FormatOption.TINK;
        formatToVariant.put(option2, HmacVariant.TINK);
        variantToFormat.put(HmacVariant.TINK, option2);
        FormatOption option3 = FormatOption.LEGACY;
        formatToVariant.put(option3, HmacVariant.LEGACY);
        variantToFormat.put(HmacVariant.LEGACY, option3);
        FormatOption option4 = FormatOption.CRUNCHY;
        formatToVariant.put(option4, HmacVariant.CRUNCHY);
        variantToFormat.put(HmacVariant.CRUNCHY, option4);
        variantMaps = new BidirectionalMap(Collections.unmodifiableMap(formatToVariant), Collections.unmodifiableMap(variantToFormat));

        HashMap hashTypeMap = new HashMap();
        HashMap algMap = new HashMap();
        // Five algorithms, from SHA1 through SHA512, each paired with the HashType of the same
        // name.
        HashAlgorithm sha1 = HashAlgorithm.SHA1;
        hashTypeMap.put(sha1, HashType.SHA1);
        algMap.put(HashType.SHA1, sha1);
        HashAlgorithm sha224 = HashAlgorithm.SHA224;
        hashTypeMap.put(sha224, HashType.SHA224);
        algMap.put(HashType.SHA224, sha224);
        HashAlgorithm sha256 = HashAlgorithm.SHA256;
        hashTypeMap.put(sha256, HashType.SHA256);
        algMap.put(HashType.SHA256, sha256);
        HashAlgorithm sha384 = HashAlgorithm.SHA384;
        hashTypeMap.put(sha384, HashType.SHA384);
        algMap.put(HashType.SHA384, sha384);
        HashAlgorithm sha512 = HashAlgorithm.SHA512;
        hashTypeMap.put(sha512, HashType.SHA512);
        algMap.put(HashType.SHA512, sha512);
        hashMaps = new BidirectionalMap(Collections.unmodifiableMap(hashTypeMap), Collections.unmodifiableMap(algMap));

        // hmacKeyManager and hmacKeyTemplateCreator are built with the argument 8, while
        // hmacPrimitiveSet and hmacPrimitiveCreator are built with 9.
        hmacKeyManager = new TypedSerializer(HmacKeyProto.class, new Utf8Decoder(8));

        KeyTemplateFactory factory1 = new KeyTemplateFactory(8);
        hmacKeyTemplateCreator = new KeyTemplateCreator(typeUrl, factory1);

        hmacPrimitiveSet = new PrimitiveSetKeyManager(HmacKeyFormatProto.class, new Utf8Decoder(9));

        KeyTemplateFactory factory2 = new KeyTemplateFactory(9);
        hmacPrimitiveCreator = new PrimitiveCreator(typeUrl, factory2);
    }
}
